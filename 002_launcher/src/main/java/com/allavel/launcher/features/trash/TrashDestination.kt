package com.allavel.launcher.features.trash

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Destination « Corbeille ». Garde bêta : si la fonctionnalité est désactivée, renvoie en
 * arrière. Sinon écran liste/actions/vidage. */
public data object TrashDestination : Destination {
    /**
     * The key sits under the settings path, matching featureId.
     */
    override val key: String = "settings/trash"
    override val featureId: String = "settings"

    @Composable
    override fun Content(context: FeatureContext) {
        if (!rememberBeta(BetaFeature.UNDO_TRASH)) {
            // Navigation runs as an effect, not during composition, and nothing is rendered
            // meanwhile.
            LaunchedEffect(Unit) { context.navigator.pop() }
            return
        }
        TrashScreen(context)
    }
}
