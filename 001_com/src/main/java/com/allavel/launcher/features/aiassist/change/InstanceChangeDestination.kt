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

/**
 * Destination del editor de cambios por instancia. Sólo existe detrás de la beta
 * [BetaFeature.AI_INSTANCE_CHANGES]: si la beta se apaga mientras la pantalla está abierta,
 * o la instancia ya no existe, hace pop sin error.
 */
class InstanceChangeDestination(val instanceId: String) : Destination {
    /**
     * One key per instance id.
     */
    override val key: String = "instance-change:$instanceId"
    override val featureId: String = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        val instancesFile by context.services.instances.state.collectAsState()
        // Collected state makes this recheck on every list change, so deleting the instance while
        // the screen is open triggers the pop.
        val instance = instancesFile.instances.firstOrNull { it.id == instanceId }
        if (instance == null || !rememberBeta(BetaFeature.AI_INSTANCE_CHANGES)) {
            // Popping inside an effect keeps navigation out of composition, and keying on Unit
            // pops only once while this branch stays composed.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        InstanceChangeScreen(context, instance)
    }
}
