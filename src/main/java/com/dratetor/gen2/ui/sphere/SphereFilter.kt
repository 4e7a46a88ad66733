package com.dratetor.gen2.ui.sphere

/** Filter that compares `field` against `value` with `operator`. */
data class SphereFilter(val field: String, val operator: Operator, val value: String)
