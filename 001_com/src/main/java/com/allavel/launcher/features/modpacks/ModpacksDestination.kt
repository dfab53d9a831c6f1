/*
 * Describes a modpacks screen that opens on a given tab, optionally tied to an instance, and
 * renders ModpacksScreen with those values.
 */
package com.allavel.launcher.features.modpacks

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

class ModpacksDestination(
    val tab: ModpacksTab,
    val instanceId: String? = null
) : Destination {
    /**
     * For example, tab SHARE with no instance gives the key "modpacks:SHARE:".
     */
    override val key = "modpacks:${tab.name}:${instanceId ?: ""}"

    override val featureId: String = ModpacksFeature.id

    @Suppress("AutoboxingStateCreation")
    @Composable
    override fun Content(context: FeatureContext) {
        ModpacksScreen(context, tab, instanceId)
    }
}
