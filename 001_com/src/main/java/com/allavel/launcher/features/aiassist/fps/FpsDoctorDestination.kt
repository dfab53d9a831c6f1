package com.allavel.launcher.features.aiassist.fps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** FPS Doctor page for one instance — beta-gated; the diagnosis + tuning live in
 *  [FpsDoctorScreen]. */
// Keyed per instance via [key].
class FpsDoctorDestination(
    val instanceId: String,
) : Destination {
    /**
     * Includes the instance id so pages for different instances are distinct destinations.
     */
    override val key: String = "fps-doctor:$instanceId"
    override val featureId: String = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        val instances by context.services.instances.state.collectAsState()
        val instance = instances.instances.firstOrNull { it.id == instanceId }
        // The instance is gone or the beta is off: leave the page instead of rendering it.
        if (instance == null || !rememberBeta(BetaFeature.AI_FPS_DOCTOR)) {
            // Keyed on Unit so the pop runs once as an effect after composition, not during
            // composition or again on each recomposition.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        FpsDoctorScreen(context = context, instance = instance)
    }
}
