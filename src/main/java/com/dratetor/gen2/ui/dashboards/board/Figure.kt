package com.dratetor.gen2.ui.dashboards.board

/**
 * The presentations a column's figures can take: a locale-formatted number, a
 * percentage, a count of days, or a plain number.
 */
enum class Figure { LOCALE, PERCENT, DAYS, PLAIN }
