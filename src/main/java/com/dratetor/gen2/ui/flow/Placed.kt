package com.dratetor.gen2.ui.flow

/** One station's grid cell — its column and row. */
data class Placed(val station: FlowStation, val column: Int, val row: Int)
