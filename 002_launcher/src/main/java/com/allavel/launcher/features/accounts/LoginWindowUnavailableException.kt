package com.allavel.launcher.features.accounts

import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText

/** The login window could not be shown; [reason] says why. */
class LoginWindowUnavailableException(
    val reason: UiText,
    cause: Throwable? = null,
) : Exception(reason.resolve(Language.EN), cause)
