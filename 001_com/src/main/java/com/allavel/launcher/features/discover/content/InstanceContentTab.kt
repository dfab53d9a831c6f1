package com.allavel.launcher.features.discover.content

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.library.InstanceTab
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Onglet de contenu d'une instance.
 */
object InstanceContentTab : InstanceTab {
    override val id = "content"
    /**
     * The value 10 sets this tab's position relative to the other InstanceTab entries.
     */
    override val order = 10
    override val title: Tr = DiscoverStrings.content
    override val icon: ImageVector = Icons.Outlined.Widgets

    @Composable
    override fun Content(context: FeatureContext, instance: Instance) {
        // All rendering is handed to InstanceContentView with the same context and instance.
        InstanceContentView(context = context, instance = instance)
    }
}
