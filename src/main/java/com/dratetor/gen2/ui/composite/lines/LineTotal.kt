/*
 * Groups an Arithmetic source with its target, target path and label; combines defaults to false,
 * while round and rule default to null.
 */
package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.format.MoneyRule

data class LineTotal(
    val source: Arithmetic,
    val target: String,
    val targetPath: String,
    val label: String,
    val combines: Boolean = false,
    val round: TotalRound? = null,
    val rule: MoneyRule? = null,
)
