package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.Composable

/** One cell of a grid row: a field chip, a lines table, a blank slot,
 *  or a full invariant line. */
class GridCell(
    val span: Int,
    val blank: Boolean = false,
    val content: @Composable () -> Unit,
)
