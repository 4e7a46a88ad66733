/*
 * Declares four font resources as extension properties on Res.font, each built on first access.
 * Each one points at a single WOFF2 file under the package's font folder. The collector function
 * registers all four so that the font table can find them by name.
 */
package com.dratetor.gen2.ui.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

@OptIn(InternalResourceApi::class)
internal val Res.font.dm_sans: FontResource by lazy { 
      // The resource id carries a font: prefix, but the key the collector writes for the same font
      // is the name alone, dm_sans.
      FontResource("font:dm_sans", setOf(
          ResourceItem(setOf(), "composeResources/com.dratetor.gen2.ui.resources/font/dm_sans.woff2", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.font.jetbrains_mono: FontResource by lazy { 
      FontResource("font:jetbrains_mono", setOf(
          ResourceItem(setOf(), "composeResources/com.dratetor.gen2.ui.resources/font/jetbrains_mono.woff2", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.font.nunito: FontResource by lazy { 
      FontResource("font:nunito", setOf(
          ResourceItem(setOf(), "composeResources/com.dratetor.gen2.ui.resources/font/nunito.woff2", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.font.plus_jakarta_sans: FontResource by lazy { 
      FontResource("font:plus_jakarta_sans", setOf(
          ResourceItem(setOf(), "composeResources/com.dratetor.gen2.ui.resources/font/plus_jakarta_sans.woff2", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("dm_sans", Res.font.dm_sans)
  map.put("jetbrains_mono", Res.font.jetbrains_mono)
  map.put("nunito", Res.font.nunito)
  map.put("plus_jakarta_sans", Res.font.plus_jakarta_sans)
}
