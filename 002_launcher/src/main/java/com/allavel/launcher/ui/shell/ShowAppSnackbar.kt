/*
 * Shows the snackbar, suspending until it closes, and runs onAction only when its action was
 * pressed.
 */
package com.allavel.launcher.ui.shell

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

internal suspend fun showAppSnackbar(snackbar: SnackbarHostState, visuals: AppSnackbarVisuals) {
    if (snackbar.showSnackbar(visuals) == SnackbarResult.ActionPerformed) {
        visuals.onAction?.invoke()
    }
}
