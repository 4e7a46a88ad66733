/*
 * Gives the form a callback that signs out through the view model.
 */
package com.dratetor.gen2.ui.lock

fun signOutFromForm(viewModel: LockViewModel): () -> Unit = viewModel::signOut
