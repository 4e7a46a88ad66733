package com.dratetor.gen2.ui.scout

/**
 * Either a `last`/`next` count of [unit]s, or a [Period].
 */
data class Within(
    val last: Int? = null,
    val next: Int? = null,
    val unit: DateUnit? = null,
    val period: Period? = null,
)
