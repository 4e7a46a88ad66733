/*
 * Declares the app's two image resources as extension properties on Res.drawable, each built on
 * first access. The collector function then registers both under their bare names for the drawable
 * table.
 */
package com.dratetor.gen2.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

@OptIn(InternalResourceApi::class)
internal val Res.drawable.app_logo: DrawableResource by lazy { 
      // One item with an empty qualifier set means this single PNG serves every configuration, and
      // the two -1 values leave offset and size unset.
      DrawableResource("drawable:app_logo", setOf(
          ResourceItem(setOf(), "composeResources/com.dratetor.gen2.ui.resources/drawable/app_logo.png", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.app_name: DrawableResource by lazy { 
      DrawableResource("drawable:app_name", setOf(
          ResourceItem(setOf(), "composeResources/com.dratetor.gen2.ui.resources/drawable/app_name.png", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("app_logo", Res.drawable.app_logo)
  map.put("app_name", Res.drawable.app_name)
}
