package com.allavel.launcher.features.skins

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The skins screen as a navigation destination for [accountId] (the
 * active account when null).
 */
class SkinsDestination(
    val accountId: String? = null,
) : Destination {
    /**
     * Each account gets its own key, and a null account shares the single "skins:active" key.
     */
    override val key = "skins:${accountId ?: "active"}"
    override val featureId = SkinsFeature.id

    @Composable
    override fun Content(context: FeatureContext) = SkinsScreen(context, accountId)
}
