package com.allavel.launcher.features.aiassist.config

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
 * A full screen explaining a config file of one instance. If the instance is gone or the beta flag
 * is off, it pops back instead of showing anything.
 */
class ConfigExplainDestination(val instanceId: String) : Destination {
    /**
     * The instance id keeps explain screens for different instances as separate entries.
     */
    override val key = "config-explain:$instanceId"
    override val featureId = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        val instances by context.services.instances.state.collectAsState()
        val instance = instances.instances.find { it.id == instanceId }
        if (instance == null || !rememberBeta(BetaFeature.AI_CONFIG_EXPLAIN)) {
            // LaunchedEffect(Unit) pops once when this branch enters composition, not on every
            // recomposition. Popping straight from composition would run a side effect on each
            // pass.
            LaunchedEffect(Unit) { context.navigator.pop() }
        } else {
            ConfigExplainScreen(context, instance)
        }
    }
}
