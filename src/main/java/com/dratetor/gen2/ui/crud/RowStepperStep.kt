package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.MutableState

/**
 * Moves to the trail's row at index [to]. On success the new position is stored in
 * [trails] under [trailKey] and [onStep] gets the row's pid; a missing row or an error
 * sets [failed]. [stepping] is cleared in every case.
 */
internal suspend fun rowStepperStep(
  trail: RowTrail,
  to: Int,
  trails: RowTrails,
  trailKey: String,
  onStep: (String) -> Unit,
  failed: MutableState<Boolean>,
  stepping: MutableState<Boolean>,
) {
  try {
    val pid = trail.at(to)
    // A null pid leaves the stored position unchanged and skips onStep.
    if (pid == null) {
      failed.value = true
    } else {
      trails.put(trailKey, TrailPosition(trail, to, pid))
      onStep(pid)
    }
  } catch (_: Exception) {
    failed.value = true
  } finally {
    // Cleared in finally so neither a failed lookup nor a thrown exception leaves stepping set.
    stepping.value = false
  }
}
