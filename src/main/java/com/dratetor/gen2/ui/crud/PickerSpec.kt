package com.dratetor.gen2.ui.crud

/**
 * Picker spec for a single relationship: the target type, the fields shown for
 * each option, and the documents used to list options and look up a saved pid.
 */
data class PickerSpec(
    val target: String,
    val targetLabel: String,
    val displayFields: List<String>,
    val options: String,
    val optionsField: String,
    val searchArg: String?,
    val listNeedsTenantCode: Boolean,
    val lookup: String,
    val lookupField: String,
)
