package com.dratetor.gen2.ui.sphere

/**
 * Входные данные экрана сферы от хозяина: наборы [checkpoints], [composites], [tables], код арендатора,
 * зритель, [openRow] — открыть ряд (сущность, id), [canOpenRow] — можно ли открывать ряды сущности.
 */
data class SphereHost(
	val checkpoints: Collection<String>,
	val composites: Collection<String>,
	val tables: Collection<String>,
	val tenantCode: String,
	val viewer: String,
	val openRow: (String, String) -> Unit,
	val canOpenRow: (String) -> Boolean
)
