/*
 * Registers the trash settings screen as a navigation destination under the settings feature. It
 * shows TrashScreen only while the UNDO_TRASH beta flag is on; otherwise it pops itself off the
 * navigator.
 */
package com.allavel.launcher.features.trash

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Pantalla de Papelera en Ajustes.
 */
data object TrashDestination : Destination {
    override val key: String = "settings/trash"
    override val featureId: String = "settings"

    @Composable
    override fun Content(context: FeatureContext) {
        // Sin la función beta activada, se sale de la pantalla directamente.
        if (!rememberBeta(BetaFeature.UNDO_TRASH)) {
            // Keyed on Unit, the pop runs once when this branch enters composition, not on every
            // recomposition.
            LaunchedEffect(Unit) {
                context.navigator.pop()
            }
            // Returning early means nothing is drawn while the pop is pending.
            return
        }
        TrashScreen(context)
    }
}
