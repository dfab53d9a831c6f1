package com.allavel.launcher.features.accounts

import com.allavel.launcher.auth.microsoft.DeviceCode
import com.allavel.launcher.auth.microsoft.MicrosoftAccount
import com.allavel.launcher.auth.microsoft.MicrosoftAccountManager

/**
 * Device-code sign-in: `onCode` receives the code the user has to enter.
 */
internal suspend fun signInOutcome(
    microsoft: MicrosoftAccountManager,
    onCode: (DeviceCode) -> Unit,
): MicrosoftAccount = microsoft.signIn(onCode)
