package com.allavel.launcher.features.testlab.matrix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

class TestMatrixDestination(val instanceId: String) : Destination {
    /**
     * The instance id is in the key, so each instance gets its own matrix destination.
     */
    override val key: String = "test-matrix:$instanceId"
    override val featureId: String = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        // Collected as state, so the screen recomposes and leaves if the instance disappears.
        val state by context.services.instances.state.collectAsState()
        val instance = state.instances.firstOrNull { it.id == instanceId }
        if (instance == null || !rememberBeta(BetaFeature.PACK_TEST_MATRIX)) {
            // No instance to test, or the beta feature is off: leave the screen.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        TestMatrixScreen(context, instance)
    }
}
