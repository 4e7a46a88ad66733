package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.LinesState
import com.dratetor.gen2.ui.crud.pid
import kotlinx.serialization.json.JsonObject

/**
 * One form's whole value tree, addressed by dot path. The path is the key
 * into [values], [modes], [lines] and the other maps, e.g.
 * `teams.0.target[1].player`.
 */
data class FormTree(
    val values: Map<String, String> = emptyMap(),
    val labels: Map<String, String> = emptyMap(),
    val linked: Map<String, JsonObject> = emptyMap(),
    val sets: Map<String, List<JsonObject>> = emptyMap(),
    val modes: Map<String, NodeMode> = emptyMap(),
    val lines: Map<String, LinesState> = emptyMap(),
) {
    fun value(path: String): String = values[path] ?: ""
    /**
     * An empty path never has a link.
     */
    fun linkedId(path: String): String = if (path.isEmpty()) "" else linked[path]?.pid() ?: ""

    /**
     * A carrier linked a different member: every entry under its old scope
     * is stale and dropped. Modes are kept.
     */
    fun relinked(path: String, identity: JsonObject): FormTree {
        // The trailing dot keeps a sibling such as teams.10 when teams.1 is relinked, and keeps
        // the path's own keys; its link is replaced below.
        val prefix = "$path."
        // Modes are left unfiltered, so nested nodes keep their view mode.
        return copy(
            values = values.filterKeys { !it.startsWith(prefix) },
            labels = labels.filterKeys { !it.startsWith(prefix) },
            linked = linked.filterKeys { !it.startsWith(prefix) } + (path to identity),
            sets = sets.filterKeys { !it.startsWith(prefix) },
            lines = lines.filterKeys { !it.startsWith(prefix) },
        )
    }

    fun withMode(path: String, mode: NodeMode): FormTree = copy(modes = modes + (path to mode))
}
