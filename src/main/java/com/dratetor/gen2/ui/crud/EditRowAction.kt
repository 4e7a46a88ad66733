package com.dratetor.gen2.ui.crud

/** Calls [EntityRowViewModel.edit] on the given view model. */
internal class EditRowAction(private val viewModel: EntityRowViewModel) : () -> Unit {
  /**
   * Implements the function type so an instance can be passed wherever a () -> Unit callback is
   * expected.
   */
  override fun invoke() = viewModel.edit()
}
