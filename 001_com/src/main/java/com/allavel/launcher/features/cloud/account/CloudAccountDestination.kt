/*
 * Registers the cloud account screen as a shell destination that renders AccountScreen with the
 * feature context the shell supplies.
 */
package com.allavel.launcher.features.cloud.account

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

object CloudAccountDestination : Destination {
    /**
     * The key starts with the featureId value followed by a colon.
     */
    override val key: String = "hosting:cloud-account"
    override val featureId: String = "hosting"

    @Composable
    override fun Content(context: FeatureContext) = AccountScreen(context)
}
