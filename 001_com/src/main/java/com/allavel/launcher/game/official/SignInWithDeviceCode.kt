package com.allavel.launcher.game.official

import com.allavel.launcher.auth.microsoft.DeviceCode
import com.allavel.launcher.auth.microsoft.MicrosoftAccount
import com.allavel.launcher.auth.microsoft.MicrosoftAccountManager

/**
 * Runs the Microsoft device-code sign-in, passing each issued [DeviceCode] to [onCode].
 */
suspend fun signInWithDeviceCode(
    microsoft: MicrosoftAccountManager,
    onCode: (DeviceCode) -> Unit,
): MicrosoftAccount = microsoft.signIn(onCode)
