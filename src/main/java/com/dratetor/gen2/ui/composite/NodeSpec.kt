package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.LinesSpec
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.crud.SearchDialogSpec

/**
 * One node of a composite tree, addressed by a dot-separated path: "order.lines.item" has segment
 * "item". The body properties are recomputed on every read and, being outside the constructor, are
 * not part of equals or copy.
 */
data class NodeSpec(
    val path: String,
    val label: String,
    val heading: String? = null,
    val expanded: Boolean = false,
    val entity: String,
    val entityLabel: String,
    val displayFields: List<String>,
    val presentation: Presentation,
    val modes: List<NodeMode> = emptyList(),
    val nullable: Boolean = false,
    val required: Boolean = false,
    // Reference behavior.
    val component: String? = null,
    val relationship: String? = null,
    val writeCode: String? = null,
    val readOnly: Boolean = false,
    val rowEdit: Boolean = false,
    val rowView: RowView? = null,
    val rowScreen: String? = null,
    // View-only: no modes, no writer-bound fields.
    val viewOnly: Boolean = false,
    val lockOnEdit: Boolean = false,
    val tenantOwned: Boolean = false,
    val gaps: List<Gap> = emptyList(),
    val fields: List<CompositeFieldSpec> = emptyList(),
    val children: List<NodeSpec> = emptyList(),
    /**
     * The node's read, or null when the node has none.
     */
    val read: NodeRead? = null,
    // Find/dropdown sources: find opens a search dialog, dropdown fills an
    // inline select.
    val find: SearchDialogSpec? = null,
    val dropdown: RelationshipSpec? = null,
    val dropdownLimit: Int? = null,
    // LINKS grid.
    val links: LinksSpec? = null,
    // LINES grid.
    val lines: LinesSpec? = null,
) {
    /** Tree children — the collection-presented children live in the grid. */
    val treeChildren: List<NodeSpec> get() = children.filter { !it.collection }
    /**
     * True for TABLE, LINES and LINKS, the grid presentations. These children are dropped from
     * treeChildren and shown in a grid, while INLINE, DIALOG and EXPANDED children stay in the
     * tree.
     */
    val collection: Boolean
        get() = presentation == Presentation.TABLE ||
            presentation == Presentation.LINES || presentation == Presentation.LINKS
    /** The last `.`-segment of [path] — this node's own name. */
    val segment: String get() = path.substringAfterLast('.')
}
