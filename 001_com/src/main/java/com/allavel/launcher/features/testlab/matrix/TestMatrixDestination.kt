/*
 * Shows the test matrix screen for one instance: collecting instance state recomposes Content on
 * each change, which finds the instance by id and shows TestMatrixScreen or pops back.
 */
package com.allavel.launcher.features.testlab.matrix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Test matrix for one instance; navigates back when the instance is gone or the beta feature is off. */
internal class TestMatrixDestination(
    val instanceId: String,
) : Destination {
    /**
     * Distinct per instance: id abc gives test-matrix:abc.
     */
    override val key = "test-matrix:$instanceId"
    override val featureId = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        val instancesFile by context.services.instances.state.collectAsState()
        val instance = instancesFile.instances.firstOrNull { it.id == instanceId }
        // Rechecked on each recomposition, so a later removal of the instance also leads here.
        if (instance == null || !rememberBeta(BetaFeature.PACK_TEST_MATRIX)) {
            // Pop runs in an effect, not during composition; the Unit key starts it once per entry
            // into this branch.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        TestMatrixScreen(context = context, instance = instance)
    }
}
