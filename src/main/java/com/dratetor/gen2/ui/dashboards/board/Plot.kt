package com.dratetor.gen2.ui.dashboards.board

class Plot(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width get() = right - left

    // Maps a value on the scale to a vertical pixel position, with the scale minimum at the bottom.
    fun y(value: Double, scale: Scale): Float {
        val t = (value - scale.min) / (scale.max - scale.min)
        // A t of 0 lands on bottom and 1 on top, because screen y grows downward.
        return (bottom - (bottom - top) * t).toFloat()
    }
}
