/*
 * Pairs a pid with a name; data-class equality compares both fields.
 */
package com.dratetor.gen2.ui.daybook

data class DayBookPerson(val pid: String, val name: String)
