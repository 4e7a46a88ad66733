package com.dratetor.gen2.ui.scout

/**
 * Answers questions about one [ScoutSpec] for the checkpoints held.
 */
class ScoutCatalogue(val spec: ScoutSpec, checkpoints: Collection<String>) {

    private val held = checkpoints.toSet()

    fun node(entity: String): ScoutNode? = spec.nodes[entity]

    fun canRead(entity: String): Boolean = node(entity)?.let { it.read in held } ?: false

    fun startTables(composites: Collection<String>, expertMode: Boolean): List<StartTable> {
        val offered = composites.toSet()
        val composite = spec.tables
            .filter { table ->
                (expertMode || table.screens.any { it in offered } || table.checkpoint?.let { it in held } == true) &&
                    canRead(table.entity) && node(table.entity)?.scoped == true
            }
            .map { StartTable(it.entity, node(it.entity)!!.plural, more = false) }

        val named = composite.map { it.entity }.toSet()
        val hidden = when {
            !expertMode -> emptyList()
            else -> (spec.tables.map { it.entity } + spec.more)
                .filter { it !in named && canRead(it) && node(it)?.scoped == true }
                .map { StartTable(it, node(it)!!.plural, more = true) }
        }
        return composite + hidden
    }

    /**
     * The entity a path lands on — the root itself when [linkPath] is empty.
     */
    fun entityAt(table: String, linkPath: String): String? {
        if (linkPath.isEmpty()) return table
        var here = table
        for (step in linkPath.split('.')) {
            val arc = link(here, step) ?: return null
            here = arc.target
        }
        return here
    }

    fun link(entity: String?, field: String): ScoutLink? =
        entity?.let { node(it) }?.links?.firstOrNull { it.field == field }

    /**
     * The links offered onward from the entity at the end of [from], leaving out the
     * inverse of the link that led there.
     */
    private fun onwards(table: String, from: String): List<ScoutLink> {
        val arcs = entityAt(table, from)?.let { node(it) }?.links ?: return emptyList()
        if (from.isEmpty()) return arcs
        val segments = from.split('.')
        val prior = entityAt(table, segments.dropLast(1).joinToString("."))
        val declared = link(prior, segments.last())?.inverse
        return if (declared != null) arcs.filter { it.field != declared } else arcs
    }

    /** The labels of every hop along [linkPath], falling back to the field name. */
    fun linkLabel(table: String, linkPath: String): String {
        val atoms = mutableListOf<String>()
        var here: String? = table
        for (step in linkPath.split('.')) {
            val arc = link(here, step)
            atoms += arc?.label ?: step
            here = arc?.target
        }
        return atoms.joinToString(" ")
    }

    /** True when any hop along [linkPath] is a to-many link. */
    fun isMany(table: String, linkPath: String): Boolean {
        var here: String? = table
        for (step in linkPath.split('.')) {
            val arc = link(here, step) ?: return false
            if (arc.many) return true
            here = arc.target
        }
        return false
    }

    /** Offered for the entity a path lands on, labelled from where it starts. */
    fun columns(table: String, linkPath: String): List<ColumnChoice> {
        val entity = entityAt(table, linkPath) ?: return emptyList()
        val node = node(entity) ?: return emptyList()
        if (!canRead(node.entity)) return emptyList()
        val label = if (linkPath.isEmpty()) "" else "${linkLabel(table, linkPath)} "
        return node.columns.map { column ->
            ColumnChoice(
                path = when {
                    linkPath.isEmpty() -> column.name
                    else -> "$linkPath.${column.name}"
                },
                label = label + column.label,
                short = column.label,
                kind = column.kind,
                options = column.options,
            )
        }
    }

    /** Columns of the table itself, then of every included path. */
    fun allColumns(draft: Draft): List<ColumnChoice> {
        if (draft.table.isEmpty()) return emptyList()
        return (listOf("") + draft.include).flatMap { columns(draft.table, it) }
    }

    fun linkChoices(draft: Draft): List<LinkChoice> {
        if (draft.table.isEmpty()) return emptyList()
        return buildList {
            for (from in listOf("") + draft.include) for (arc in onwards(draft.table, from)) {
                if (!canRead(arc.target)) continue
                val path = if (from.isEmpty()) arc.field else "$from.${arc.field}"
                add(LinkChoice(path, linkLabel(draft.table, path), arc.target, arc.many))
            }
        }
    }

    fun includeChoices(draft: Draft): List<IncludeChoice> {
        if (draft.table.isEmpty()) return emptyList()
        val following = draft.include.toSet()
        val lists = draft.include.filter { isMany(draft.table, it) }
        return buildList {
            for (from in listOf("") + draft.include) for (arc in onwards(draft.table, from)) {
                val path = if (from.isEmpty()) arc.field else "$from.${arc.field}"
                if (path in following || !canRead(arc.target)) continue
                // A list is one row for every row on it, so a scout may follow only one.
                // Two sit side by side only while one lies on the other's road.
                val otherList = if (!isMany(draft.table, path)) null else lists.firstOrNull {
                    !path.startsWith("$it.") && !it.startsWith("$path.")
                }
                add(
                    IncludeChoice(path, linkLabel(draft.table, path), arc.many, otherList?.let {
                        "A scout follows one list at a time, and it already follows ${linkLabel(draft.table, it)}."
                    }),
                )
            }
        }
    }

    /**
     * The label of a column path, or of the link path itself when its last segment
     * names no column.
     */
    fun pathLabel(table: String, path: String): String {
        val segments = path.split('.')
        val route = segments.dropLast(1).joinToString(".")
        val last = entityAt(table, route)?.let { node(it) }?.columns?.firstOrNull { it.name == segments.last() }
        if (last != null) return (if (route.isEmpty()) "" else "${linkLabel(table, route)} ") + last.label
        return linkLabel(table, path)
    }

    /** The column choice at [path], if the entity it lands on offers it. */
    fun column(draft: Draft, path: String): ColumnChoice? {
        val linkPath = path.split('.').dropLast(1).joinToString(".")
        return columns(draft.table, linkPath).firstOrNull { it.path == path }
    }
}
