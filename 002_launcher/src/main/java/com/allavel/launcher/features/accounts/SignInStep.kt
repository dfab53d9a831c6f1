package com.allavel.launcher.features.accounts

import com.allavel.launcher.auth.microsoft.DeviceCode
import com.allavel.launcher.i18n.UiText

/** Los pasos del diálogo de entrada. */
sealed interface SignInStep {
    /** Elección de vía. */
    data object Choose : SignInStep

    /**
     * A request for the chosen way is under way.
     */
    data object Requesting : SignInStep

    /** Los datos de la entrada por código, mientras Microsoft espera al usuario. */
    data class ShowCode(val code: DeviceCode) : SignInStep

    /** La ventana de login está abierta. */
    data object WindowOpen : SignInStep

    /**
     * Checking the sign-in result.
     */
    data object Verifying : SignInStep

    /** Preparando el motor web. */
    data object Engine : SignInStep

    /**
     * This step shows the error to the user.
     */
    data class Failed(val error: UiText) : SignInStep
}
