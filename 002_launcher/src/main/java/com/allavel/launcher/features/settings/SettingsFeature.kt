package com.allavel.launcher.features.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.shell.NavPlacement

/**
 * The settings feature ([SettingsScreen]). Pinned in the shell's footer placement rather
 * than the main nav list, with a high [order] so it sorts after the other features.
 */
object SettingsFeature : Feature {
    override val id = "settings"
    override val title: Tr = SettingsStrings.title
    override val icon: ImageVector = Icons.Outlined.Settings
    override val selectedIcon: ImageVector = Icons.Filled.Settings
    /**
     * 1000 keeps settings after features with ordinary order values, since the KDoc relies on it
     * sorting last.
     */
    override val order = 1000
    override val placement = NavPlacement.FOOTER
    @Composable override fun Content(context: FeatureContext) = SettingsScreen(context)
}
