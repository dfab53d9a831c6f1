package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/** Failure signing in to the panel; the message is picked from the [error] code and carries its server message. */
class PanelSignInException(val error: CloudApiException) : UserFacingException(
    UiText.of(when (error.code) {
        "no_account" -> PanelStrings.noAccount
        "key_limit" -> PanelStrings.keyLimit
        "banned" -> PanelStrings.banned
        else -> PanelStrings.signInFailed
    }, error.serverMessage),
)
