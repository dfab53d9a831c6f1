package com.allavel.launcher.features.compare

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Side-by-side comparison of two instances, gated by the
 *  COMPARE_INSTANCES beta flag. */
class CompareDestination(
    private val aId: String,
    private val bId: String,
) : Destination {
    /**
     * Both ids go into the key, so each pair gets its own entry, and a/b differs from b/a.
     */
    override val key = "library/compare/$aId/$bId"
    override val featureId = "library"

    @Composable
    override fun Content(context: FeatureContext) {
        // State is observed, so deleting either instance recomposes this screen and triggers the
        // pop below.
        val state by context.services.instances.state.collectAsState()
        val a = state.instances.firstOrNull { it.id == aId }
        val b = state.instances.firstOrNull { it.id == bId }
        val enabled = rememberBeta(BetaFeature.COMPARE_INSTANCES)

        if (!enabled || a == null || b == null) {
            // Feature off or an instance missing: pop back instead of
            // leaving the user on an empty screen.
            LaunchedEffect(Unit) { context.navigator.pop() }
            // Nothing is rendered while the pop is pending.
            return
        }
        CompareScreen(context = context, a = a, b = b)
    }
}
