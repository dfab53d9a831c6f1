/*
 * Exposes the billing screen as a shell destination belonging to the hosting feature.
 */
package com.allavel.launcher.features.cloud.billing

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Destination that shows the billing screen. */
object CloudBillingDestination : Destination {
    /**
     * The key starts with the featureId value, followed by a colon.
     */
    override val key: String = "hosting:cloud-billing"
    override val featureId: String = "hosting"

    @Composable
    override fun Content(context: FeatureContext) {
        BillingScreen(context)
    }
}
