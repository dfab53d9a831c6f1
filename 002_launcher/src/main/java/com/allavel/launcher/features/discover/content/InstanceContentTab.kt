package com.allavel.launcher.features.discover.content

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.library.InstanceTab
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Instance → Content tab. Composable in [InstanceContentView].
 */
object InstanceContentTab : InstanceTab {
    override val id = "content"
    /**
     * Position of this tab relative to the other instance tabs.
     */
    override val order = 10
    override val title = DiscoverStrings.content
    override val icon: ImageVector = Icons.Outlined.Widgets

    /**
     * Rendering is delegated to InstanceContentView with the same context and instance.
     */
    @Composable
    override fun Content(context: FeatureContext, instance: Instance) =
        InstanceContentView(context, instance)
}
