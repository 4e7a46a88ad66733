package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.composite.CompositeFormController
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.format.MoneyRule

/** One editable fills sub-grid view: the state a grid renders with. */
internal class GridView(
    val controller: CompositeFormController,
    val grid: NodeSpec,
    val problems: Map<String, String>,
    val rule: MoneyRule,
    /** Whether the grid is write-disabled. */
    val disabled: Boolean,
    /** Whether rows of the grid may be removed. */
    val removable: Boolean,
)
