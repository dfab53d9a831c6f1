package com.allavel.launcher.ui.shell

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals

internal class AppSnackbarVisuals(
    override val message: String,
    override val actionLabel: String?,
    val isError: Boolean,
    val onAction: (() -> Unit)?,
    sticky: Boolean = false,
) : SnackbarVisuals {
    override val withDismissAction = true
    // sticky: jamais auto-masqué, mais avec un bouton « fermer » pour laisser l'utilisateur le fermer.
    // Les messages d'erreur restent longs, mais finissent aussi par disparaître.
    override val duration = when {
        // sticky is checked first, so a sticky error stays Indefinite rather than Long.
        sticky -> SnackbarDuration.Indefinite
        isError -> SnackbarDuration.Long
        else -> SnackbarDuration.Short
    }
}
