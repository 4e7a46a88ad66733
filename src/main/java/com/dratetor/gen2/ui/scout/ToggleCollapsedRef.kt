package com.dratetor.gen2.ui.scout

/**
 * Reference to [ScoutViewModel.toggleCollapsed].
 *
 * @param viewModel The screen's viewmodel
 */
internal class ToggleCollapsedRef(private val viewModel: ScoutViewModel) : () -> Unit {
    /**
     * Each call flips the collapsed state; no value is passed in.
     */
    override fun invoke() = viewModel.toggleCollapsed()
}
