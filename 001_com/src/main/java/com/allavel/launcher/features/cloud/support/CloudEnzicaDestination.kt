/*
 * Declares the Enzica AI page as a shell Destination whose Content draws EnzicaScreen with the
 * FeatureContext it receives.
 */
package com.allavel.launcher.features.cloud.support

import androidx.compose.runtime.Composable

import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** La pagina «Enzica AI». */
object CloudEnzicaDestination : Destination {
    /**
     * The key starts with the same "hosting" id that featureId below holds.
     */
    override val key: String = "hosting:cloud-enzica"
    override val featureId: String = "hosting"
    @Composable override fun Content(context: FeatureContext) = EnzicaScreen(context)
}
