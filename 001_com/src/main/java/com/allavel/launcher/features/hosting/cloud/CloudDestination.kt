/*
 * Registers the Cloud section with the shell under the key "hosting:cloud" in the "hosting"
 * feature, and renders CloudScreen with the context the shell supplies.
 */
package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Host registration for the Cloud section. */
object CloudDestination : Destination {
    override val key: String = "hosting:cloud"
    override val featureId: String = "hosting"

    @Composable
    override fun Content(context: FeatureContext) {
        CloudScreen(context)
    }
}
