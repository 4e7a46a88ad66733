/*
 * Value held in a LayerState's linked field; inverse defaults to null.
 */
package com.dratetor.gen2.ui.sphere

data class LinkedRows(val member: String, val pid: String, val of: String, val inverse: String? = null)
