package com.dratetor.gen2.ui.lock

import androidx.compose.ui.input.pointer.PointerInputScope

/** Watch every pointer event at this surface until the coroutine is cancelled. */
suspend fun PointerInputScope.watchPointers() = awaitPointerEventScope { drainPointerEvents() }
