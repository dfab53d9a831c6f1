/*
 * Turns an XSTS XErr code into user-facing UiText by matching it against fixed constants;
 * XstsException calls message when it is built, so its text is fixed at construction.
 */
package com.allavel.launcher.auth.microsoft

import com.allavel.launcher.i18n.UiText

/** I codici `XErr` XSTS con spiegazione comprensibile. */
object XstsErrors {
    /**
     * Any code not listed falls through to a generic message that carries the raw code.
     */
    fun message(xerr: Long): UiText = when (xerr) {
        BANNED -> UiText.of(MsaStrings.xstsBanned)
        NO_XBOX_ACCOUNT -> UiText.of(MsaStrings.xstsNoXbox)
        COUNTRY_UNAVAILABLE -> UiText.of(MsaStrings.xstsCountry)
        // Both adult-verification codes map to the same message.
        ADULT_VERIFICATION, ADULT_VERIFICATION_KR -> UiText.of(MsaStrings.xstsAdult)
        CHILD_ACCOUNT -> UiText.of(MsaStrings.xstsChild)
        else -> UiText.of(MsaStrings.xstsUnknown, xerr)
    }

    const val BANNED: Long = 2148916227L
    const val NO_XBOX_ACCOUNT: Long = 2148916233L
    const val COUNTRY_UNAVAILABLE: Long = 2148916235L
    const val ADULT_VERIFICATION: Long = 2148916236L
    const val ADULT_VERIFICATION_KR: Long = 2148916237L
    const val CHILD_ACCOUNT: Long = 2148916238L
}
