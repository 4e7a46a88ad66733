/*
 * Gives the page footer a callback that signs out through the view model.
 */
package com.dratetor.gen2.ui.lock

fun signOutFromPageFooter(viewModel: LockViewModel): () -> Unit = viewModel::signOut
