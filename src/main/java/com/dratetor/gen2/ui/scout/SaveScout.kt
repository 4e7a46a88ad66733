package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.common.Notices

/**
 * Save what is on screen over the open scout under the given name.
 *
 * @param draft What the fields hold now
 */
internal suspend fun saveScout(
    saved: String?,
    name: String,
    draft: Draft,
    viewModel: ScoutViewModel,
    notices: Notices?,
    host: ScoutHost
) {
    // Same call as the SAVE branch of confirmNaming, without closing any naming dialog.
    keep(viewModel, notices, saved, host, saved, name, toDefinition(draft))
}
