/*
 * Opens a menu by setting its shared Boolean state to true when invoked; it is the counterpart of
 * HideMenuAction.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.runtime.MutableState

internal class ShowMenuAction(private val menuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuState.value = true }
}
