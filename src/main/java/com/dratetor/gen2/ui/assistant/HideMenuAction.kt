/*
 * Closes a menu by setting its shared Boolean state to false whenever it is invoked.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.runtime.MutableState

internal class HideMenuAction(private val menuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuState.value = false }
}
