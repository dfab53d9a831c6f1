package com.allavel.launcher.features.aiassist.pack

import androidx.compose.runtime.Composable
import com.allavel.launcher.features.modpacks.ModpacksFeature
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The AI Pack Builder destination, registered under [ModpacksFeature] and showing
 * [AiPackBuilderScreen].
 */
object AiPackBuilderDestination : Destination {
    override val key: String = "modpacks:ai-builder"
    /**
     * Taken from ModpacksFeature.id rather than written as a literal, so a changed feature id
     * carries over here.
     */
    override val featureId: String = ModpacksFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        AiPackBuilderScreen(context)
    }
}
