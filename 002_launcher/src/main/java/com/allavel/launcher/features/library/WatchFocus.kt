package com.allavel.launcher.features.library

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Disarms the launch button, and when the window is focused re-arms it once the
 * arming delay has passed.
 */
internal suspend fun watchFocus(
  windowFocused: Boolean,
  arming: StartArming,
  armed: MutableState<Boolean>,
) {
  // The button is disarmed before the focus check, so losing focus always leaves it disarmed.
  armed.value = false
  if (!windowFocused) return

  arming.rearm()
  // Wait out the remaining delay, checking no more often than every 10 ms.
  while (!arming.isArmed()) delay(arming.remainingMs().coerceAtLeast(10L))
  armed.value = true
}
