package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The sphere's own measures, shared by its floating overlays. */
internal object SphereX {
    /** The widest a floating card grows beside or below the scene. */
    val FloatingCard: Dp = 360.dp

    /** One corner radius for every floating overlay, so they read as one family. */
    val UniformCornerRadius: Dp = 14.dp

    /** The size of an icon in the toolbar and on overlay buttons. */
    val ToolbarIcon: Dp = 20.dp
}

/** Caps the width at [maxWidth] and clips to [corner], the shape every floating overlay shares. */
internal fun Modifier.uniform(maxWidth: Dp, corner: Dp): Modifier =
    widthIn(max = maxWidth).clip(RoundedCornerShape(corner))
