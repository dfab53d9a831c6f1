package com.allavel.launcher.features.skins

import com.allavel.launcher.auth.microsoft.MicrosoftAccountManager

/**
 * Account operations needed by the skin feature, backed by [MicrosoftAccountManager].
 */
interface SkinAccounts {
    /** Current bearer token for [accountId]. */
    suspend fun token(accountId: String): String

    /** Refresh the session of [accountId]. */
    suspend fun refresh(accountId: String)

    /** Reflect a successful skin/cape change on the cached account. */
    fun skinChanged(accountId: String, skinUrl: String?, variant: String?)

    companion object {
        // Each member forwards to the manager and keeps no state or caching of its own.
        fun of(manager: MicrosoftAccountManager): SkinAccounts = object : SkinAccounts {
            override suspend fun token(accountId: String): String =
                manager.sessionFor(accountId).accessToken

            override suspend fun refresh(accountId: String) {
                manager.refreshNow(accountId)
            }

            // Not suspending, so it can be called outside a coroutine once a change succeeds.
            override fun skinChanged(accountId: String, skinUrl: String?, variant: String?) {
                manager.updateSkin(accountId, skinUrl, variant)
            }
        }
    }
}
