/*
 * Declares a navigable app section with an id, a sort order, a localized title and icons. Its
 * content and any shell-level effects are drawn with a FeatureContext. Icon, placement, beta flag
 * and availability all have defaults.
 */
package com.allavel.launcher.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.Tr

interface Feature {
    val id: String
    val order: Int
    val title: Tr

    /**
     * Resolves the localized title for the given language.
     */
    fun label(language: Language): String = title.resolve(language)

    val icon: ImageVector
    /**
     * Falls back to the unselected icon unless overridden.
     */
    val selectedIcon: ImageVector
        get() = icon
    val placement: NavPlacement
        get() = NavPlacement.MAIN
    val beta: BetaFeature?
        get() = null

    fun isAvailable(services: AppServices): Boolean = true

    @Composable
    fun Content(context: FeatureContext)

    /** Shell-level effects of this feature; does nothing by default. */
    @Composable
    fun ShellEffects(context: FeatureContext) {}
}
