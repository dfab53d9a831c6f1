/*
 * Plugs a Servers entry into the launcher shell by implementing Feature: it gives a fixed id,
 * order, title and icon pair, and hands the shell's context to ServersScreen for its content.
 */
package com.allavel.launcher.features.servers

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns as FilledDns
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The Servers shell feature: its navigation entry shows [ServersScreen].
 */
object ServersFeature : Feature {
    override val id = "servers"
    override val order = 30
    override val title = ServersStrings.title
    override val icon: ImageVector = Icons.Outlined.Dns
    /**
     * The filled Dns icon, imported under an alias, serves as selectedIcon, while the outlined
     * variant serves as icon.
     */
    override val selectedIcon: ImageVector = Icons.Filled.FilledDns

    @Composable
    override fun Content(context: FeatureContext) = ServersScreen(context)
}
