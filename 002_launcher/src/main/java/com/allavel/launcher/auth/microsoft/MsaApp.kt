package com.allavel.launcher.auth.microsoft

/**
 * Which Microsoft application the login talks to.
 *
 * The default is Mojang's own launcher client id. An approved application is only
 * used when one is configured; [OfficialLauncher] stays the fallback.
 */
sealed interface MsaApp {
    val clientId: String

    /**
     * The prefix expected in front of the access token: "d=" for an approved
     * application, "t=" for the official launcher.
     */
    val rpsTicketPrefix: String get() = if (this is Approved) "d=" else "t="

    /** Mojang's own launcher application. */
    data object OfficialLauncher : MsaApp {
        override val clientId = "00000000402b5328"
        /**
         * These constants apply only to the official launcher; an Approved app carries nothing but
         * its client id.
         */
        const val TITLE_ID = "1794566092"
        const val SCOPE = "service::user.auth.xboxlive.com::MBI_SSL"
        const val REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf"
        const val DEVICE_CODE_URL = "https://login.live.com/oauth20_connect.srf"
        const val TOKEN_URL = "https://login.live.com/oauth20_token.srf"
    }

    /** An approved Azure application. */
    data class Approved(override val clientId: String) : MsaApp

    /**
     * A null, empty or whitespace-only id resolves to OfficialLauncher; a non-blank id is trimmed
     * before it is wrapped in Approved.
     */
    companion object {
        /** Choose the app from whether a non-blank approved client id was configured. */
        fun resolve(approvedClientId: String?): MsaApp =
            approvedClientId?.trim()?.takeIf { it.isNotEmpty() }?.let(::Approved) ?: OfficialLauncher
    }
}
