package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.crud.PickerSpec

/**
 * A link from one entity to another: [field] names it, [target] is the destination entity and
 * [many] marks a to-many link. [inverse] and [picker] are optional and default to null.
 */
data class ScoutLink(
    val field: String,
    val label: String,
    val target: String,
    val many: Boolean,
    val inverse: String? = null,
    val picker: PickerSpec? = null,
)
