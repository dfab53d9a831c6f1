package com.allavel.launcher.features.hosting.share

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Destination descriptor for the hosting "share this server" surface. The
 * [Content] slot renders [ShareServerScreen].
 */
object ShareServerDestination : Destination {
    /**
     * This key begins with the featureId value and a colon, so change both together.
     */
    override val key: String = "hosting:share"
    override val featureId: String = "hosting"

    @Composable
    override fun Content(context: FeatureContext) {
        ShareServerScreen(context = context)
    }
}
