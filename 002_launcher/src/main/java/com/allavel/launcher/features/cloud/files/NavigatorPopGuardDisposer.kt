package com.allavel.launcher.features.cloud.files

import androidx.compose.runtime.DisposableEffectResult

import com.allavel.launcher.ui.shell.FeatureContext

/** Clear the navigator's pop guard on dispose. */
class NavigatorPopGuardDisposer(
  private val context: FeatureContext,
) : DisposableEffectResult {
  override fun dispose() {
    // Runs when the effect leaves composition, so the guard does not outlive it.
    context.navigator.popGuard = null
  }
}
