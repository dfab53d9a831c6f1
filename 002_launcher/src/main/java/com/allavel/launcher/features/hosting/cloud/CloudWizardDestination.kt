package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Destination: shows the wizard for a new cloud server. */
object CloudWizardDestination : Destination {
    /**
     * Routing key for this destination; featureId groups it under hosting.
     */
    override val key: String = "hosting:cloud:new"
    override val featureId: String = "hosting"
    @Composable
    override fun Content(context: FeatureContext) = CloudWizard(context)
}
