package com.dratetor.gen2.ui.theme

import androidx.compose.ui.graphics.Color

/** Свет на фоне страницы. */
data class PageLight(val x: Float, val y: Float, val color: Color, val stop: Float)
