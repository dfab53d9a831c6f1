package com.allavel.launcher.features.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.shell.NavPlacement

/**
 * The settings feature, placed in the navigation footer.
 */
object SettingsFeature : Feature {
    override val id = "settings"
    override val order = 1000
    override val title = SettingsStrings.title
    /**
     * Outlined and filled variants of one glyph, so the selected state differs only by fill.
     */
    override val icon = Icons.Outlined.Settings
    override val selectedIcon = Icons.Filled.Settings
    override val placement = NavPlacement.FOOTER

    /**
     * Screen state lives in SettingsScreen; this object holds only fixed metadata.
     */
    @Composable
    override fun Content(context: FeatureContext) = SettingsScreen(context)
}
