package com.allavel.launcher.features.logs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.features.library.InstanceTab
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * An instance's "Logs" tab. Beta-gated via [BetaFeature.INSTANCE_FILES].
 */
object LogsTab : InstanceTab {

    override val id: String = "logs"
    override val order: Int = 40
    override val title: Tr = LogsStrings.tab
    override val icon: ImageVector = Icons.AutoMirrored.Outlined.Article
    /**
     * The tab is shown only when this beta feature is enabled.
     */
    override val beta: BetaFeature = BetaFeature.INSTANCE_FILES

    @Composable
    override fun Content(context: FeatureContext, instance: Instance) {
        // All rendering lives in LogsView; this object only supplies the tab's id, order, title
        // and icon.
        LogsView(context, instance)
    }
}
