package com.dratetor.gen2.ui.scout

/** The bucket units for grouping a date path. */
enum class Bucket { DAY, WEEK, MONTH, QUARTER, YEAR }
