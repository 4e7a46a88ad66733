/*
 * Suspends until the angle at index reaches targets[index], easing over 200 ms; index must be
 * valid in both angles and targets.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

// Animates the angle at [index] to its target.
internal suspend fun animateLinkAngle(
    angles: List<Animatable<Float, AnimationVector1D>>,
    index: Int,
    targets: FloatArray,
) {
    // Calling animateTo again on the same Animatable cancels the running animation and continues
    // from the current value.
    angles[index].animateTo(
        targets[index],
        tween(durationMillis = 200, easing = FastOutSlowInEasing),
    )
}
