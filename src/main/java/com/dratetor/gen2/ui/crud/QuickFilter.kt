package com.dratetor.gen2.ui.crud

/** One active field filter: [operator] applied to [column] against [value]. */
data class QuickFilter(val column: String, val operator: FilterOp, val value: String) {
  /**
   * Two-argument form defaults the operator to FilterOp.EQ.
   */
  constructor(column: String, value: String) : this(column, FilterOp.EQ, value)
}
