package com.dratetor.gen2.ui.sphere

/**
 * Узел онтологии. [read] — имя чтения, [status] — поле статуса (null → узел без раскраски).
 * [text], [caption], [details] — колонки узла, [links] — его связи.
 */
data class SphereNodeType(
	val entity: String,
	val label: String,
	val plural: String,
	val read: String,
	val color: String,
	val status: String?,
	val text: List<SphereColumn>,
	val caption: List<SphereColumn>,
	val details: List<SphereColumn>,
	val links: List<SphereLink>,
	val singleField: String,
	val idArg: String,
	// настройки постраничного чтения; null — не заданы
	val paged: SpherePaged?,
	val fields: List<SphereField>
)
