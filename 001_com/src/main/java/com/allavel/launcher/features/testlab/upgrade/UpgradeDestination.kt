/*
 * Shows the version upgrade screen for one instance, looking it up by id on each recomposition
 * driven by the collected instance state and popping back when it is missing or the flag is off.
 */
package com.allavel.launcher.features.testlab.upgrade

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Version upgrade for one instance; navigates back when the instance is gone or the beta feature is off. */
internal class UpgradeDestination(
    val instanceId: String,
) : Destination {
    /**
     * Distinct per instance: id abc gives upgrade:abc.
     */
    override val key = "upgrade:$instanceId"
    override val featureId = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        val instancesFile by context.services.instances.state.collectAsState()
        val instance = instancesFile.instances.firstOrNull { it.id == instanceId }
        if (instance == null || !rememberBeta(BetaFeature.VERSION_UPGRADE)) {
            // The pop is launched as an effect rather than during composition; the Unit key runs
            // it once while this branch stays composed.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        UpgradeScreen(context = context, instance = instance)
    }
}
