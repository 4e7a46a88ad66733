/*
 * Enum with exactly two constants, DIALOG and SCREEN, and no other members.
 */
package com.dratetor.gen2.ui.composite

enum class RowView {
    DIALOG,
    SCREEN,
}
