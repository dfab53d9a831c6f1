package com.allavel.launcher.features.testlab.upgrade

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Leaves again if the instance is gone or the beta feature has been turned off. */
class UpgradeDestination(val instanceId: String) : Destination {
    /**
     * The instance id in the key keeps destinations for different instances distinct.
     */
    override val key: String = "upgrade:$instanceId"
    override val featureId: String = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        val instances =
            context.services.instances.state.collectAsState().value.instances
        val instance = instances.find { it.id == instanceId }
        if (instance == null || !rememberBeta(BetaFeature.VERSION_UPGRADE)) {
            // Popping inside an effect keyed on Unit runs once when this branch enters
            // composition, rather than on every recomposition.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        UpgradeScreen(context, instance)
    }
}
