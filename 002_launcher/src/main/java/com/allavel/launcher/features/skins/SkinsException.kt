/*
 * Carries every skins-feature failure as one exception type, whose Kind picks the localized
 * user-facing message through messageFor before the superclass is built; status and serverMessage
 * hold optional server detail.
 */
package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Everything that can go wrong in the skins feature, in one place. The message is a localized
 * line chosen by [kind].
 */
class SkinsException(
    val kind: Kind,
    val status: Int? = null,
    val serverMessage: String? = null,
    cause: Throwable? = null,
) : UserFacingException(messageFor(kind, serverMessage), cause) {

    enum class Kind {
        UNAUTHORIZED,
        RATE_LIMITED,
        NO_JAVA_PROFILE,
        REJECTED,
        HTTP,
        NETWORK,
        BAD_RESPONSE,
    }

    companion object {
        /**
         * Called from the constructor's superclass call, so it can use only its arguments. Only
         * REJECTED and HTTP put serverMessage into the text, using "-" when it is null; status
         * never reaches the message.
         */
        fun messageFor(kind: Kind, serverMessage: String?): UiText = when (kind) {
            Kind.UNAUTHORIZED -> UiText.of(SkinsStrings.errorUnauthorized)
            Kind.RATE_LIMITED -> UiText.of(SkinsStrings.errorRateLimited)
            Kind.NO_JAVA_PROFILE -> UiText.of(SkinsStrings.errorNoJava)
            Kind.REJECTED -> UiText.of(SkinsStrings.errorRejected, serverMessage ?: "-")
            Kind.HTTP -> UiText.of(SkinsStrings.errorHttp, serverMessage ?: "-")
            Kind.NETWORK -> UiText.of(SkinsStrings.errorNetwork)
            Kind.BAD_RESPONSE -> UiText.of(SkinsStrings.errorBadResponse)
        }
    }
}
