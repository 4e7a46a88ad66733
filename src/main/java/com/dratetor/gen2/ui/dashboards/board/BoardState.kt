/*
 * Loading shows placeholder panels, Ready shows panels (stale defaults to false), Failed carries a
 * message.
 */
package com.dratetor.gen2.ui.dashboards.board

sealed interface BoardState {
    data class Loading(val placeholders: List<BoardPanel>) : BoardState
    data class Ready(val panels: List<BoardPanel>, val stale: Boolean = false) : BoardState
    data class Failed(val message: String) : BoardState
}
