package com.allavel.launcher.features.cloud.billing

import androidx.compose.runtime.ProduceStateScope

import com.allavel.launcher.features.cloud.api.Estimate

import kotlinx.coroutines.delay

/** Debounced server-side quote: waits 300 ms, then publishes the estimate. */
internal suspend fun ProduceStateScope<Estimate?>.estimateResources(
  vm: OrderViewModel,
  r: Int,
  c: Int,
  st: Int,
) {
  // If this scope is cancelled during the pause, estimate is never called.
  delay(300)
  value = vm.estimate(r, c, st)
}
