/*
 * Error shown to the user when loading a skin fails. Kind lets callers tell failures apart, such
 * as refusal, a missing skin, rate limits, network faults or oversized responses.
 */
package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

class SkinSourceException(
    val kind: Kind,
    text: UiText,
    cause: Throwable? = null,
) : UserFacingException(text, cause) {
    enum class Kind {
        REFUSED,
        NOT_FOUND,
        NO_SKIN,
        RATE_LIMITED,
        NAMEMC_BLOCKED,
        HTTP,
        NETWORK,
        REDIRECT_REFUSED,
        TOO_LARGE,
        BAD_RESPONSE,
    }
}
