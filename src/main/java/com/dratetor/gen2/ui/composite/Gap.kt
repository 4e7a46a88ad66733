package com.dratetor.gen2.ui.composite

/** One run of missing slots on a packed row: where it starts and its width. */
data class Gap(val at: Int, val span: Int)
