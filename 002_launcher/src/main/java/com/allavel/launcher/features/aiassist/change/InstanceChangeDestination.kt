package com.allavel.launcher.features.aiassist.change

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Pops itself when the instance no longer exists or the beta flag is off. */
class InstanceChangeDestination(val instanceId: String) : Destination {
    /**
     * The key embeds the instance id, so each instance gets a distinct destination.
     */
    override val key = "instance-change:$instanceId"
    override val featureId = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        // Collected as state so this recomposes, and can pop, when the instance list changes.
        val file by context.services.instances.state.collectAsState()
        val instance = file.instances.find { it.id == instanceId }
        if (instance == null || !rememberBeta(BetaFeature.AI_INSTANCE_CHANGES)) {
            // Pop from an effect rather than directly in the composition body.
            LaunchedEffect(Unit) { context.navigator.pop() }
            // Returning here keeps InstanceChangeScreen from ever receiving a null instance.
            return
        }
        InstanceChangeScreen(context, instance)
    }
}
