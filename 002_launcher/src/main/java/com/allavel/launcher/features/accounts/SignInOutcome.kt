package com.allavel.launcher.features.accounts

import com.allavel.launcher.auth.microsoft.DeviceCode
import com.allavel.launcher.auth.microsoft.MicrosoftAccount
import com.allavel.launcher.auth.microsoft.MicrosoftAccountManager
import com.allavel.launcher.i18n.UiText

/**
 * Device-code sign-in: `onCode` receives the code the user has to enter.
 */
internal suspend fun signInOutcome(
    microsoft: MicrosoftAccountManager,
    onCode: (DeviceCode) -> Unit,
): MicrosoftAccount = microsoft.signIn(onCode)

/** Lo que da de sí una vía de entrada. */
sealed interface SignInOutcome {
    /**
     * The account that the sign-in way returned.
     */
    data class SignedIn(val account: MicrosoftAccount) : SignInOutcome

    /** La ventana no ha traído una entrada; el usuario puede usar el código en su lugar. */
    data class UseCode(val reason: UiText) : SignInOutcome

    /** El usuario cerró la ventana. */
    data object WindowClosed : SignInOutcome

    /**
     * The way failed; the error text is for the user.
     */
    data class Failed(val error: UiText) : SignInOutcome
}
