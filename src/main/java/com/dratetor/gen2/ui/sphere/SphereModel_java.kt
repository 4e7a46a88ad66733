package com.dratetor.gen2.ui.sphere

import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.abs

/**
 * Локалезависимый текст значения: дата → системный короткий формат, дата-время → средний формат даты и короткий
 * формат времени в системной зоне, число/кол-во → локальный формат с не более чем 2 (число) или 3 (кол-во)
 * знаками после запятой. Нераспознанное значение — как есть.
 */
fun localeText(raw: String, kind: LocaleKind): String = when (kind) {
	LocaleKind.NUMBER, LocaleKind.COUNT -> {
		// бесконечность и NaN не форматируются — остаются как есть
		raw.toDoubleOrNull()?.takeIf { abs(it) <= Double.MAX_VALUE }?.let { v ->
			val fmt = NumberFormat.getNumberInstance()
			fmt.maximumFractionDigits = if (kind == LocaleKind.NUMBER) 2 else 3
			fmt.format(v)
		} ?: raw
	}
	LocaleKind.DATE -> runCatching {
		// Exactly 10 characters are read as a bare date. Longer values go through moment, where an
		// offset or instant moves to the system zone and may land on another day.
		val d = if (raw.length == 10) LocalDate.parse(raw) else moment(raw).toLocalDate()
		d.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT))
	}.getOrElse { raw }
	LocaleKind.DATETIME -> runCatching {
		moment(raw).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT))
	}.getOrElse { raw }
}

// Момент из строки: пробуем смещение, затем instant (оба переводятся в системную зону с сохранением момента),
// затем локальное дата-время, затем голую дату (начало дня).
private fun moment(raw: String): LocalDateTime {
	val zone = ZoneId.systemDefault()
	// If the last parse fails, it throws out of moment, and the caller's runCatching returns raw.
	return runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(zone).toLocalDateTime() }
		.recoverCatching { Instant.parse(raw).atZone(zone).toLocalDateTime() }
		.recoverCatching { LocalDateTime.parse(raw) }
		.getOrElse { LocalDate.parse(raw).atStartOfDay() }
}
