package com.allavel.launcher.features.testlab.bisect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Routed destination for the bisect screen of one instance.
 * Leaves the screen again if the instance no longer exists or the
 * crash-bisect beta is turned off.
 */
class BisectDestination(val instanceId: String) : Destination {
    /**
     * The instance id keeps bisect screens of different instances distinct.
     */
    override val key: String = "bisect:$instanceId"

    // Owned by the library feature.
    override val featureId: String = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        val instances by context.services.instances.state.collectAsState()
        val instance = instances.instances.firstOrNull { it.id == instanceId }
        val enabled = rememberBeta(BetaFeature.CRASH_BISECT)
        if (instance == null || !enabled) {
            // Instance gone or beta off: navigate back.
            LaunchedEffect(Unit) { context.navigator.pop() }
            // Keeps BisectScreen from composing without an instance before the pop takes effect.
            return
        }
        BisectScreen(context = context, instance = instance)
    }
}
