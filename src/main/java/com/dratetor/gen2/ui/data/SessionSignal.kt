package com.dratetor.gen2.ui.data

/** Session events raised from server response statuses. */
enum class SessionSignal { ENDED, LOCKED, UPDATE_REQUIRED }
