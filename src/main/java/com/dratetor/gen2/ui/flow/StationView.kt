package com.dratetor.gen2.ui.flow

/** One station's card — the station, its flow state, whether this build is standing at it, the card's subline,
 *  and whether the card opens. */
data class StationView(
    val station: FlowStation,
    val state: StationState,
    val here: Boolean,
    val sub: String,
    val openable: Boolean,
)
