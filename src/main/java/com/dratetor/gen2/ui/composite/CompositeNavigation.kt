package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Host channel for opening composites; null when no host is provided.
 */
val LocalCompositeHost: ProvidableCompositionLocal<CompositeHost?> = staticCompositionLocalOf<CompositeHost?> { null }
