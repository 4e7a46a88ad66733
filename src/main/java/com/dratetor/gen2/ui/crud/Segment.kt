/*
 * Pairs an alignment with a text string; equality compares both.
 */
package com.dratetor.gen2.ui.crud

data class Segment(val align: Align, val text: String)
