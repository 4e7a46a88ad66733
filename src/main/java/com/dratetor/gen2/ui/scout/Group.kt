package com.dratetor.gen2.ui.scout

/** A `GROUP BY` key: a path with an optional date [bucket]. */
data class Group(val path: String, val bucket: Bucket? = null)
