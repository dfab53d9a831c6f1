/*
 * Saves one listing's visibility and icon fields through the panel, reading the Compose states at
 * the moment run is called. Fields that don't apply are sent as null.
 */
package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.cloud.panel.PanelApi
import com.allavel.launcher.features.hosting.local.LocalExtrasStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

private class ListingSaveAction(
    private val panel: PanelApi,
    private val id: String,
    private val listedState: MutableState<Boolean>,
    private val directory: Boolean,
    private val urlState: MutableState<String>,
    private val pack: Boolean,
    private val nameState: MutableState<String>,
    private val context: FeatureContext,
) {
    suspend fun run() {
        try {
            val listedValue = listedState.value
            // The listed flag is sent only when directory is true, otherwise null.
            val listed = if (directory) listedValue else null
            val url = urlState.value
            // The icon URL and icon name both depend on pack, so they are either both sent or both
            // null.
            val iconUrl = if (pack) url else null
            val nameValue = nameState.value
            val iconName = if (pack) nameValue else null
            panel.setListing(id, listed, iconUrl, iconName)
        } catch (t: Throwable) {
            context.services.notifier.error(t.toUiText())
            // Returning here means the success notice below appears only after setListing
            // completes.
            return
        }
        context.services.notifier.info(UiText.of(LocalExtrasStrings.listingSaved))
    }
}
