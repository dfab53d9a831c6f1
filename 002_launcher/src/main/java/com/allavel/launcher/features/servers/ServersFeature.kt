package com.allavel.launcher.features.servers

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns as FilledDns
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Holds no state itself. Rendering goes entirely to ServersScreen with the shell's context.
 */
object ServersFeature : Feature {
    override val id = "servers"
    override val order = 30
    override val title: Tr = ServersStrings.title
    override val icon: ImageVector = Icons.Outlined.Dns
    /**
     * The filled variant is for the selected state; the outlined icon is used otherwise.
     */
    override val selectedIcon: ImageVector = Icons.Filled.FilledDns

    @Composable
    override fun Content(context: FeatureContext) {
        ServersScreen(context)
    }
}
