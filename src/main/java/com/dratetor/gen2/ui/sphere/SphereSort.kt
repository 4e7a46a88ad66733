/*
 * Names one field to sort by and whether that order is descending.
 */
package com.dratetor.gen2.ui.sphere

data class SphereSort(val field: String, val descending: Boolean)
