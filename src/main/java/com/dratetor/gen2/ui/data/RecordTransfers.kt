package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.composite.NodeMode
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation

/** Export one record into the chosen file format. */
suspend fun TransferApi.download(screen: ExportScreen, pid: String, file: RecordFile) {
    // Exhaustive over RecordFile, so adding a format will not compile until it is handled here.
    when (file) {
        RecordFile.PDF -> downloadPdf(screen, pid)
        RecordFile.CSV_LONG -> downloadCsv(screen, pid, FatCsvLayout.LONG)
        RecordFile.CSV_STACKED -> downloadCsv(screen, pid, FatCsvLayout.STACKED)
    }
}

/** The documents a composite form reaches for its history read: the anchor, then every part it
 *  would save that has an id. Tables and line lists only contribute their entity; pick-only
 *  children and links are left out. [idAt] resolves each node's row id from its path, and a node
 *  without one is skipped. */
fun compositeHistory(
    root: NodeSpec,
    rootId: String,
    idAt: (String) -> String,
): CompositeHistory {
    // The anchor always comes first and is added even if rootId is empty.
    val rows = mutableListOf(HistoryRow(root.entity, rootId))
    val entities = mutableListOf(root.entity)
    fun visit(nodes: List<NodeSpec>) {
        for (node in nodes) {
            // Tables and line lists add their entity but no row, and their children are not
            // visited.
            if (node.presentation == Presentation.TABLE || node.presentation == Presentation.LINES) {
                entities += node.entity
                continue
            }
            // A node with no modes counts as saved, as does one with any mode other than PICK.
            val saved = node.modes.isEmpty() || node.modes.any { it != NodeMode.PICK }
            val id = idAt(node.path)
            if (saved && node.presentation != Presentation.LINKS) {
                if (id.isNotEmpty()) {
                    rows += HistoryRow(node.entity, id)
                    entities += node.entity
                }
            }
            // Children are visited even when this node added nothing.
            visit(node.children)
        }
    }
    visit(root.children)
    // Duplicate entities are dropped, keeping first-seen order.
    return CompositeHistory(rows = rows, entities = entities.distinct())
}
