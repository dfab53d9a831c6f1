/*
 * Declares the Support page as a shell Destination whose Content draws SupportScreen with the
 * FeatureContext it receives.
 */
package com.allavel.launcher.features.cloud.support

import androidx.compose.runtime.Composable

import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** La pagina «Support». */
object CloudSupportDestination : Destination {
    /**
     * This key shares the "hosting:" prefix with the Enzica page, and the two differ only after
     * the colon.
     */
    override val key: String = "hosting:cloud-support"
    override val featureId: String = "hosting"
    @Composable override fun Content(context: FeatureContext) = SupportScreen(context)
}
