package com.dratetor.gen2.ui.scout

/** The units of a date range. */
enum class DateUnit { DAY, WEEK, MONTH, YEAR
}
