package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

@Serializable private data class Refusal(val message: String? = null)
