package com.allavel.launcher.features.java

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Java runtime manager, under the settings feature. */
data object JavaDestination : Destination {
    override val key = "settings/java"
    override val featureId = "settings"

    @Composable
    override fun Content(context: FeatureContext) {
        // Gated behind the Beta toggle; navigate back if it's off.
        if (!rememberBeta(BetaFeature.JAVA_MANAGER)) {
            // Popping inside LaunchedEffect(Unit) runs it once after composition, not on every
            // recomposition.
            LaunchedEffect(Unit) { context.navigator.pop() }
            // Skip rendering JavaScreen while the pop is pending.
            return
        }
        JavaScreen(context)
    }
}
