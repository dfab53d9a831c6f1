package com.allavel.launcher.features.collections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The gated Modrinth Collections page.
 *
 * Gated behind the [BetaFeature.MODRINTH_COLLECTIONS] toggle: if the toggle is
 * off, the page pops itself back off the navigation stack.
 */
class CollectionsDestination : Destination {
  override val key = "discover/collections"
  override val featureId = "discover"

  @Composable
  override fun Content(context: FeatureContext) {
    if (!rememberBeta(BetaFeature.MODRINTH_COLLECTIONS)) {
      // Keyed on Unit, so the pop fires once on entering composition rather than on each
      // recomposition.
      LaunchedEffect(Unit) { context.navigator.pop() }
      // Returning here keeps CollectionsScreen from composing while the pop is pending.
      return
    }
    CollectionsScreen(context)
  }
}
