package com.dratetor.gen2.ui.flow

/** Takes a station read, follows the parent rows when the station has none,
 *  then navigates straight to a single row with an id and no more rows, or
 *  otherwise shows the picker. */
internal suspend fun resolveFlowMenu(
    read: StationRead,
    station: FlowStation,
    reader: GraphQLFlowReader,
    show: (String, String) -> Unit,
    setMenu: (FlowStripMenu?) -> Unit,
) {
    var rows = read.rows
    var more = read.more
    if (rows == null && read.parents != null) {
        // Shows the picker with null rows, its loading state, before the linked read suspends.
        setMenu(FlowStripMenu(station, null, 0))
        val linked = reader.linked(station, read.parents)
        rows = linked?.rows ?: emptyList()
        more = linked?.more ?: 0
    }
    // With no rows and no parents, this returns without touching the menu.
    val choices = rows ?: return
    if (choices.size == 1 && more == 0 && idOf(choices.first()).isNotEmpty()) {
        setMenu(null)
        show(station.screen, idOf(choices.first()))
    } else {
        setMenu(FlowStripMenu(station, choices, more))
    }
}
