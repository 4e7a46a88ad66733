package com.dratetor.gen2.ui.scout

/**
 * Reference to [ScoutViewModel.edit].
 *
 * @param viewModel The screen's viewmodel
 */
internal class EditDraftRef(private val viewModel: ScoutViewModel) : (Draft) -> Unit {
    /**
     * Forwards the draft to the viewmodel without checking or changing it.
     */
    override fun invoke(
        draft: Draft
    ) = viewModel.edit(draft)
}
