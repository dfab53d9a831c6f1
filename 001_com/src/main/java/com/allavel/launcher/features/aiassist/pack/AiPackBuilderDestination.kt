/*
 * Registers the AI pack builder as a navigation destination that belongs to the modpacks feature
 * and renders AiPackBuilderScreen with the shell's context.
 */
package com.allavel.launcher.features.aiassist.pack

import androidx.compose.runtime.Composable
import com.allavel.launcher.features.modpacks.ModpacksFeature
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Navigation entry for the AI builder sub-view. */
object AiPackBuilderDestination : Destination {
    /**
     * Key for this sub-view, prefixed with the feature name.
     */
    override val key: String = "modpacks:ai-builder"

    /**
     * Reuses ModpacksFeature.id, so this view is grouped under the modpacks feature.
     */
    override val featureId: String = ModpacksFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        AiPackBuilderScreen(context = context)
    }
}
