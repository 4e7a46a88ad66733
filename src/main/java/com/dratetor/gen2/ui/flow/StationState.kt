package com.dratetor.gen2.ui.flow

/** The state of one station card. */
enum class StationState { HIDDEN, SKIPPED, NOT_YET, OPEN, PART, DONE, STOPPED }
