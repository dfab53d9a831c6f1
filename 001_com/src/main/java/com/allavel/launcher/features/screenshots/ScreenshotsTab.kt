package com.allavel.launcher.features.screenshots

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.features.library.InstanceTab
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/** Instance sub-tab (beta, behind [BetaFeature.INSTANCE_FILES]) listing the instance's captures. */
internal object ScreenshotsTab : InstanceTab {
    /**
     * Separate from Screenshots.FOLDER, so renaming one leaves the other unchanged.
     */
    override val id = "screenshots"
    override val order = 30
    override val title = ScreenshotsStrings.tab
    override val icon: ImageVector = Icons.Outlined.PhotoLibrary
    /**
     * Ties this tab to the INSTANCE_FILES beta flag.
     */
    override val beta: BetaFeature = BetaFeature.INSTANCE_FILES

    @Composable
    override fun Content(context: FeatureContext, instance: Instance) =
        ScreenshotsView(context, instance)

    /**
     * Delegates unchanged to the InstanceTab default; any visibility rule lives there.
     */
    override fun isVisible(settings: LauncherSettings): Boolean = super.isVisible(settings)

}
