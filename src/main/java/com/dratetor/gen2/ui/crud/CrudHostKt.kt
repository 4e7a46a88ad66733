@file:JvmName("CrudHostKt")

package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Доступ к CrudHost в любой глубине CRUD-дерева.
 */
val LocalCrudHost = staticCompositionLocalOf<CrudHost?> { null }
