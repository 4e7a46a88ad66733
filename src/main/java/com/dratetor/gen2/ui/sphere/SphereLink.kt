package com.dratetor.gen2.ui.sphere

/**
 * Связь узла: поле [field] ведёт к сущности [target], [label] — подпись.
 *  • [many] — связь ко многим; [inverse] и [member] — необязательные имена, по умолчанию null.
 */
data class SphereLink(
	val field: String,
	val label: String,
	val target: String,
	val many: Boolean,
	val inverse: String? = null,
	val member: String? = null
)
