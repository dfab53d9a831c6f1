/*
 * Registers the cloud wizard screen under its own key within the hosting feature and renders
 * CloudWizard with the shell's context.
 */
package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.Composable

import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

object CloudWizardDestination : Destination {
    override val key = "hosting:cloud:new"
    override val featureId = "hosting"

    @Composable
    override fun Content(context: FeatureContext) = CloudWizard(context)
}
