package com.dratetor.gen2.ui.flow

/** A position in a flow: the flow and the station within it. */
data class FlowStationOf(val flow: FlowSpec, val station: String)
