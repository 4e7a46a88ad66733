package com.dratetor.gen2.ui.crud

import java.util.LinkedHashMap

/**
 * Context a [CellPart] is evaluated against: the row's entity plus resolved names and the registry for
 * dotted paths. Path name resolution is cached, so a path is resolved once per context.
 */
class CellContext(
    val spec: EntitySpec,
    val names: EntityNames,
    val registry: EntityRegistry?,
) {
    private val namesByPath = LinkedHashMap<String, FieldNames?>()

    /** Resolve the [FieldNames] of a (possibly dotted) path, memoized for this context. */
    fun namesOf(path: String): FieldNames? = namesByPath.getOrPut(path) {
        val segs = path.split('.')
        if (segs.size == 1) {
            spec.field(path)?.names
        } else {
            var current: EntitySpec? = spec
            for (seg in segs.dropLast(1)) {
                val target = current?.relationships?.firstOrNull { it.name == seg }?.target
                current = target?.let { registry?.find(it) }
            }
            current?.field(segs.last())?.names?.takeIf { it is FieldNames.Entity }
        }
    }

    /** Resolve a dotted path's [FieldSpec] by walking the spec chain (null if unresolvable). */
    fun fieldAt(path: String): FieldSpec? {
        val segs = path.split('.')
        var current: EntitySpec? = spec
        for (seg in segs.dropLast(1)) {
            val target = current?.relationships?.firstOrNull { it.name == seg }?.target
            current = target?.let { registry?.find(it) }
        }
        return current?.field(segs.last())
    }
}
