package com.dratetor.gen2.ui.scout

/** One ordering rule: an attribute [path], or a [bucket], or an aggregated [fn], in a [direction]. */
data class Order(val path: String? = null, val bucket: Bucket? = null, val fn: Fn? = null, val direction: Direction)
