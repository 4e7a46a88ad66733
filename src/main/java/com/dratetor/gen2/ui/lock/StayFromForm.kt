/*
 * Gives the form a callback that clears the leaving flag through the view model.
 */
package com.dratetor.gen2.ui.lock

fun stayFromForm(viewModel: LockViewModel): () -> Unit = viewModel::stay
