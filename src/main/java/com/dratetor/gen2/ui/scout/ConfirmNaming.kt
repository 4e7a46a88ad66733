package com.dratetor.gen2.ui.scout

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dratetor.gen2.ui.common.Notices

/**
 * Confirm the named action - renaming the scout in place, or saving what is
 * on screen (under its current name, or as a new scout under another name).
 *
 * @param notices Where the keep's errors are shown, if anywhere
 */
internal suspend fun confirmNaming(
    mode: Naming,
    saved: String?,
    name: String,
    draft: Draft,
    state: State<ScoutUiState>,
    viewModel: ScoutViewModel,
    notices: Notices?,
    host: ScoutHost,
    naming: MutableState<Pair<Naming, String?>?>
) {
    // All three pass saved first; the second name slot is saved for RENAME and SAVE but null for
    // SAVE_AS, so only save-as writes a new scout.
    val ok = when (mode) {
        // A rename keeps the last saved definition, not the edits on screen.
        Naming.RENAME -> keep(viewModel, notices, saved, host, saved, name, state.value.baseline)

        // Save what is on screen over the open scout under the given name.
        Naming.SAVE -> keep(viewModel, notices, saved, host, saved, name, toDefinition(draft))

        // Save what is on screen as a new scout, leaving the open one as it was.
        Naming.SAVE_AS -> keep(viewModel, notices, saved, host, null, name, toDefinition(draft))
    }
    // The dialog closes only when the keep succeeded.
    if (ok) naming.value = null
}
