package com.dratetor.gen2.ui.messages

/** Screen + error snapshot. */
data class FeedbackContext(val screen: String, val errors: List<String>)
