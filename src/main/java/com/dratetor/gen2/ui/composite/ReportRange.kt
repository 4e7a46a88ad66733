package com.dratetor.gen2.ui.composite

/**
 * The days a report runs over, both ends included, each as `yyyy-mm-dd`.
 */
data class ReportRange(val from: String, val to: String)
