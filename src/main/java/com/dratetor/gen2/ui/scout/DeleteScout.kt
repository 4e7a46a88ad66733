package com.dratetor.gen2.ui.scout

import androidx.compose.runtime.MutableState

import com.dratetor.gen2.ui.common.Notices

/**
 * Delete the open scout, close the confirmation and tell the host; on failure
 * the confirmation is closed and the error shown.
 *
 * @param viewModel The screen's viewmodel
 */
internal suspend fun deleteScout(
    viewModel: ScoutViewModel,
    host: ScoutHost,
    notices: Notices?,
    asking: MutableState<Asking?>
) {
    // The host hears of the deletion only after delete returned and the confirmation closed.
    try {
        viewModel.delete()
        asking.value = null
        host.onDeleted()
    } catch (e: Exception) {
        // The confirmation closes on failure too, so it never stays open after an attempt.
        asking.value = null
        notices?.show(viewModel.messageOf(e))
    }
}
