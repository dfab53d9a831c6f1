package com.allavel.launcher.features.java

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The Java destination. It lives under the `settings` featureId.
 */
data object JavaDestination : Destination {
    /**
     * The key sits under the featureId prefix "settings".
     */
    override val key = "settings/java"
    override val featureId = "settings"

    @Composable
    override fun Content(context: FeatureContext) {
        // The Java manager is a beta feature: while the flag is off, bounce back instead of
        // rendering. The pop runs from an effect rather than during composition.
        if (!rememberBeta(BetaFeature.JAVA_MANAGER)) {
            // Keyed on Unit, so the pop fires once when this branch enters composition rather than
            // on every recomposition.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        JavaScreen(context)
    }
}
