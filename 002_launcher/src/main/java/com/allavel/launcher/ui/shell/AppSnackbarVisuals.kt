/*
 * Carries an app snackbar's text, optional action callback and error flag into the Material 3
 * snackbar host.
 */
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
    override val withDismissAction: Boolean = true
    /**
     * Sticky wins over error: a sticky error gives Indefinite, a non-sticky error gives Long, and
     * anything else gives Short.
     */
    override val duration: SnackbarDuration =
        if (sticky) SnackbarDuration.Indefinite
        else if (isError) SnackbarDuration.Long
        else SnackbarDuration.Short
}
