package com.dratetor.gen2.ui.daybook

import kotlinx.serialization.Serializable

/**
 * One row of the Day Book. Only [kind], [pid], [code] and [screen] are
 * required; the other fields default to null, false or an empty group.
 */
@Serializable
data class DayBookRow(
    val kind: String,
    val pid: String,
    val code: String,
    val screen: String,
    val party: String? = null,
    val createdBy: String? = null,
    val status: String? = null,
    val onBooks: Boolean = false,
    val void: Boolean = false,
    val group: String = "",
    val amount: String? = null,
    val money: String? = null,
    val method: String? = null,
    val units: String? = null,
    val value: String? = null,
    val date: String? = null,
    val posted: String? = null,
    val entered: String? = null,
    val marked: Boolean = false,
)
