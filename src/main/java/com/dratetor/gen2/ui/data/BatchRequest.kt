package com.dratetor.gen2.ui.data

// Batch mode (update vs create) and the keys it applies to.
data class BatchRequest(val update: Boolean, val pids: List<String>)
