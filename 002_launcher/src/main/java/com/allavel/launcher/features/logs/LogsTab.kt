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
 * Instance ▸ Logs (order 40, beta feature [BetaFeature.INSTANCE_FILES]): shows the logs of this
 * instance.
 */
object LogsTab : InstanceTab {
    override val id: String = "logs"
    /**
     * The class doc repeats this order value, so change both together.
     */
    override val order: Int = 40
    override val title: Tr = LogsStrings.tab
    override val icon: ImageVector = Icons.AutoMirrored.Outlined.Article
    override val beta: BetaFeature = BetaFeature.INSTANCE_FILES

    /**
     * Only delegates to the InstanceTab default and adds no condition of its own.
     */
    override fun isVisible(settings: LauncherSettings): Boolean = super.isVisible(settings)

    /**
     * All rendering is left to LogsView, which receives the same context and instance.
     */
    @Composable
    override fun Content(
        context: FeatureContext,
        instance: Instance,
    ) = LogsView(context, instance)
}
