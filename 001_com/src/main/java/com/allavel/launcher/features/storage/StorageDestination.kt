/*
 * Registers the storage settings route under the settings feature and renders StorageScreen only
 * while rememberBeta reports the cleanup beta as enabled.
 */
package com.allavel.launcher.features.storage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Storage settings screen; leaves again right away while the storage-cleanup beta is off. */
data object StorageDestination : Destination {
    override val key = "settings/storage"
    override val featureId = "settings"

    @Composable
    override fun Content(context: FeatureContext) {
        if (!rememberBeta(BetaFeature.STORAGE_CLEANUP)) {
            // Keyed on Unit, the pop runs once when this branch enters composition, not on every
            // recomposition; the early return draws nothing until then.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        StorageScreen(context)
    }
}
