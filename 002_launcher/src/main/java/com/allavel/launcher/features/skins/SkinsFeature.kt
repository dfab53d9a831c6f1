package com.allavel.launcher.features.skins

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checkroom as CheckroomFilled
import androidx.compose.material.icons.outlined.Checkroom as CheckroomOutlined
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.shell.NavPlacement
import com.allavel.launcher.ui.shell.Navigator

/** The skins section of the shell. */
object SkinsFeature : Feature {
    override val id = "skins"

    override val order = 900
    override val title = SkinsStrings.open
    override val icon: ImageVector = Icons.Outlined.CheckroomOutlined
    override val selectedIcon: ImageVector = Icons.Filled.CheckroomFilled

    /** Shown in the footer, not the sections list. */
    override val placement = NavPlacement.FOOTER

    /** Gated behind the skins beta flag. */
    override val beta = BetaFeature.SKINS

    @Composable
    override fun Content(context: FeatureContext) {
        // The section root always shows the active account.
        SkinsScreen(context, accountId = null)
    }

    /**
     * Switches to the skins section and, when [accountId] names an account other than the
     * active one, pushes that account's destination on top.
     */
    fun open(navigator: Navigator, accountId: String?, activeId: String?) {
        // The section is selected even when nothing is pushed.
        navigator.selectSection(id)
        // The active account is already on the root, so only another account gets a page. A null
        // activeId lets any non-null accountId be pushed.
        if (accountId != null && accountId != activeId) {
            navigator.push(SkinsDestination(accountId))
        }
    }
}
