package com.dratetor.gen2.ui.crud

/** A user-picked node for a single-relationship slot. */
data class Picked(val pid: String, val label: String)
