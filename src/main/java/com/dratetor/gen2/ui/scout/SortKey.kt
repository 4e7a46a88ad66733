/*
 * Holds one sort choice: a key, its label and an order.
 */
package com.dratetor.gen2.ui.scout

internal data class SortKey(val key: String, val label: String, val order: Order)
