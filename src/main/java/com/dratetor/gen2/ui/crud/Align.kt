package com.dratetor.gen2.ui.crud

/** Horizontal alignment of a [CellPart.Group] block inside its column. */
enum class Align { LEFT, CENTER, RIGHT }
