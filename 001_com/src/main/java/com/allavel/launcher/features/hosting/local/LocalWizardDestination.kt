/*
 * Registers LocalWizard as a shell destination with a fixed key under the hosting feature, passing
 * it the feature context.
 */
package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

class LocalWizardDestination : Destination {
    override val key = "hosting:local:new"
    override val featureId = "hosting"

    @Composable
    override fun Content(context: FeatureContext) = LocalWizard(context)
}
