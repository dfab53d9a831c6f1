package com.allavel.launcher.features.screenshots

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.runtime.Composable
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.InstanceTab
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/** The Screenshots tab of an instance. */
object ScreenshotsTab : InstanceTab {
    /**
     * This id matches the FOLDER text but is a separate literal, so changing one does not change
     * the other.
     */
    override val id = "screenshots"
    /**
     * This value only has meaning compared with the order values of other instance tabs.
     */
    override val order = 30
    override val title = ScreenshotsStrings.tab
    override val icon = Icons.Outlined.PhotoLibrary
    override val beta = BetaFeature.INSTANCE_FILES

    @Composable
    override fun Content(context: FeatureContext, instance: Instance) {
        ScreenshotsView(context = context, instance = instance)
    }
}
