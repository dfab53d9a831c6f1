package com.allavel.launcher.features.trash

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import kotlinx.coroutines.flow.update

/** Toast « Annuler » : exécute `undo`, notifie son résultat ou son erreur, puis signale un changement. */
internal suspend fun LauncherTrash.undoToastAction(undo: suspend () -> UiText) {
    // Errors from undo are reported to the user instead of being rethrown.
    val result = runCatching { undo() }
    result.onSuccess { services.notifier.info(it) } // message d'effet de l'action.
    result.onFailure { services.notifier.error(it.toUiText()) } // l'issue de l'action est notifiée.
    // Bumped on success and failure alike.
    _changes.update { it + 1 }
}
