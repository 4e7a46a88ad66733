package com.dratetor.gen2.ui.lock

import kotlinx.serialization.Serializable

// Lifetime record: games won / lost / drawn.
@Serializable
data class DotsRecord(val won: Int = 0, val lost: Int = 0, val drawn: Int = 0)
