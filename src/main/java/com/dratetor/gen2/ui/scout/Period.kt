package com.dratetor.gen2.ui.scout

/** Relative date options offered for a `within` filter. */
enum class Period {
    /**
     * Each row pairs a current period with the one just before it.
     */
    TODAY, YESTERDAY,
    THIS_WEEK, LAST_WEEK,
    THIS_MONTH, LAST_MONTH,
    THIS_QUARTER, LAST_QUARTER,
    THIS_YEAR, LAST_YEAR,
}
