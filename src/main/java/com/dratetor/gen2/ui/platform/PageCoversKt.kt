@file:JvmName("PageCoversKt")

package com.dratetor.gen2.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Holds the page covered for exactly as long as the caller is composed: the
 * count is raised when the effect attaches and dropped when it is disposed, so
 * a caller cannot forget the release.
 */
@Composable
fun CoversPage() {
    // Keyed on Unit: recomposition leaves the effect alone, so the count rises once per entry into
    // composition.
    DisposableEffect(Unit) {
        PageCovers.add()
        onDispose { PageCovers.remove() }
    }
}
