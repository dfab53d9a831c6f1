package com.allavel.launcher.game.launch

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Source of session data for launches.
 */
interface LaunchSessionProvider {
    /**
     * Launch session for an offline-only account. Unavailable unless an
     * implementation provides it.
     */
    fun offlineSessionFor(accountId: String): LaunchSession =
        throw UserFacingException(
            UiText.of(OfflineStrings.unavailable)
        )

    /** Whether the account can play offline. */
    fun canPlayOffline(accountId: String): Boolean = false

    /** Session of the account, or null when there is none. */
    suspend fun sessionFor(accountId: String): LaunchSession?

    /** Offline session of the account. Unavailable unless an implementation provides it. */
    fun offlineAccountSession(accountId: String): LaunchSession =
        throw UserFacingException(
            UiText.of(OfflineStrings.unavailable)
        )
}
