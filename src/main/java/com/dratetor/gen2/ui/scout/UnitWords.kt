/*
 * Pairs a DateUnit with separate strings for one and for many.
 */
package com.dratetor.gen2.ui.scout

data class UnitWords(val value: DateUnit, val one: String, val many: String)
