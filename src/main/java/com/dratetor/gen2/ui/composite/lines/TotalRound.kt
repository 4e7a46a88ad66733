/*
 * Lists the two choices for LineTotal's nullable round setting: LINE or DOCUMENT.
 */
package com.dratetor.gen2.ui.composite.lines

enum class TotalRound { LINE, DOCUMENT }
