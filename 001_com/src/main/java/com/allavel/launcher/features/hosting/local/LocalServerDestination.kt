package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Navigation destination for the per-server detail page. Always carries
 * a [serverId]; the screen opens on [initialTab].
 */
class LocalServerDestination(
    val serverId: String,
    val initialTab: LocalServerTab = LocalServerTab.OVERVIEW,
) : Destination {
    /**
     * Only serverId enters the key, so two destinations for one server share it whatever
     * initialTab is; id "a1" gives "hosting:local:a1".
     */
    override val key: String = "hosting:local:$serverId"
    override val featureId: String = "hosting"

    @Composable
    override fun Content(context: FeatureContext) {
        LocalServerScreen(
            context = context,
            serverId = serverId,
            initialTab = initialTab,
        )
    }
}
