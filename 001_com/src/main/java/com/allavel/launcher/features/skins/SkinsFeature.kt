package com.allavel.launcher.features.skins

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.shell.NavPlacement
import com.allavel.launcher.ui.shell.Navigator

/**
 * The skins feature: a footer navigation entry that shows the skins
 * screen for the active account.
 */
object SkinsFeature : Feature {
    override val id = "skins"
    override val title = SkinsStrings.open
    override val icon: ImageVector = Icons.Outlined.Checkroom
    override val selectedIcon: ImageVector = Icons.Filled.Checkroom
    override val placement = NavPlacement.FOOTER
    override val order = 900
    override val beta = BetaFeature.SKINS

    @Composable
    override fun Content(context: FeatureContext) = SkinsScreen(context, null)

    /**
     * Selects the skins section and, when [accountId] is set and is not
     * the active account, pushes a [SkinsDestination] for it on top.
     */
    fun open(navigator: Navigator, accountId: String?, activeId: String?) {
        // The section is always selected first, so a pushed destination sits above the skins root.
        navigator.selectSection(id)
        // A null account or the active account is already what the section shows. Pushing it would
        // duplicate that screen.
        if (accountId != null && accountId != activeId) {
            navigator.push(SkinsDestination(accountId))
        }
    }
}
