/*
 * Exposes the order screen as a shell destination of the hosting feature.
 */
package com.allavel.launcher.features.cloud.billing

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Destination that shows the order screen. */
object CloudOrderDestination : Destination {
    /**
     * Shares the hosting prefix with the billing destination's key and differs only after the
     * colon.
     */
    override val key: String = "hosting:cloud-order"
    override val featureId: String = "hosting"

    @Composable
    override fun Content(context: FeatureContext) {
        OrderScreen(context)
    }
}
