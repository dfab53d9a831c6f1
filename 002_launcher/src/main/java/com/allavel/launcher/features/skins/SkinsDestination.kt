package com.allavel.launcher.features.skins

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** The skins screen for a specific account. */
class SkinsDestination(
    /** The local id of the profile to edit, or null for the active account. */
    val accountId: String? = null,
) : Destination {
    /**
     * A null account always maps to "skins:active". Each named account gets its own key.
     */
    override val key: String = "skins:${accountId ?: "active"}"
    /**
     * This ties the pushed page to the skins section.
     */
    override val featureId: String = SkinsFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        SkinsScreen(context, accountId)
    }
}
