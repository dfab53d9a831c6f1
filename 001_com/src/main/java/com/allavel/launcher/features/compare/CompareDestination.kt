package com.allavel.launcher.features.compare

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** The compare view as a routed destination. It pops itself when the beta
 *  feature is off or either instance of the pair is gone. */
class CompareDestination(
    private val aId: String,
    private val bId: String,
) : Destination {
    /**
     * Both ids are in the key, so each ordered pair is its own route.
     */
    override val key = "library/compare/$aId/$bId"
    override val featureId = "library"

    @Composable
    override fun Content(context: FeatureContext) {
        val instances by context.services.instances.state.collectAsState()
        val a = instances.instances.firstOrNull { it.id == aId }
        val b = instances.instances.firstOrNull { it.id == bId }
        val beta = rememberBeta(BetaFeature.COMPARE_INSTANCES)

        if (!beta || a == null || b == null) {
            // Keyed on Unit so the pop runs once, not on every recomposition; the return draws
            // nothing for a missing instance.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }

        CompareScreen(context, a, b)
    }
}
