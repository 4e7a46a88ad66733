package com.dratetor.gen2.ui.sphere

/** A field the sphere can be filtered on, with its control and options. */
data class SphereField(
    val name: String,
    val label: String,
    val control: String,
    val options: List<String> = emptyList(),
    /** Option key → display label. */
    val optionLabels: Map<String, String> = emptyMap(),
)
