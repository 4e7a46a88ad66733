/*
 * Gives the page menu a callback that signs out through the view model.
 */
package com.dratetor.gen2.ui.lock

fun signOutFromPageMenu(viewModel: LockViewModel): () -> Unit = viewModel::signOut
