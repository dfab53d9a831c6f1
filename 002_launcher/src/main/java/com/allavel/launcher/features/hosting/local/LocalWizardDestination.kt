package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.Composable

import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** A destination for the server creation wizard. */
internal class LocalWizardDestination : Destination {
    /**
     * startLocalServer compares against this exact key to pop the wizard, so the two must stay
     * equal.
     */
    override val key: String = "hosting:local:new"
    override val featureId: String = "hosting"

    @Composable
    override fun Content(context: FeatureContext) {
        LocalWizard(context)
    }
}
