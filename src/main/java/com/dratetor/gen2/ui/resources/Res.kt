/*
 * Serves as the root for the packaged resources: readBytes and getUri put this package's resource
 * folder in front of a relative path, and the empty nested objects act as receivers for the
 * extension properties declared per resource kind.
 */
package com.dratetor.gen2.ui.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.dratetor.gen2.ui.resources/$path")

  fun getUri(path: String): String = getResourceUri("composeResources/com.dratetor.gen2.ui.resources/$path")

  object string

  object array

  object plurals

  object drawable

  object font
}
