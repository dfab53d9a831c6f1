/*
 * Defines a navigation destination that shows the crash-bisect screen for one instance. Content
 * collects the instance list, finds the instance by id and reads the CRASH_BISECT beta flag. If
 * the instance is gone or the flag is off, it pops the navigator once instead of rendering.
 */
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

/** The rememberable destination — `bisect:<instanceId>` under [LibraryFeature]. */
class BisectDestination(val instanceId: String) : Destination {
    /**
     * The key embeds the id, so each instance gets its own key: id abc gives bisect:abc.
     */
    override val key: String = "bisect:$instanceId"
    override val featureId: String = LibraryFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        val instances by context.services.instances.state.collectAsState()
        val instance = instances.instances.firstOrNull { it.id == instanceId }
        val enabled = rememberBeta(BetaFeature.CRASH_BISECT)

        if (instance == null || !enabled) {
            // Stale destination or flag off: pop back.
            LaunchedEffect(Unit) { context.navigator.pop() }
            // Returning here keeps BisectScreen from being composed with a null instance while the
            // pop is pending.
            return
        }
        BisectScreen(context = context, instance = instance)
    }
}
