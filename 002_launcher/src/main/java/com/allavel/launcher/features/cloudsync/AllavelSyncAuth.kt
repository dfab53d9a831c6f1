/*
 * Adapts the launcher's account to SyncAuth by reading its auth state and passing token-authorized
 * calls straight to it.
 */
package com.allavel.launcher.features.cloudsync

import com.allavel.launcher.auth.allavel.AllavelAccount
import com.allavel.launcher.auth.allavel.AllavelAuthState

/**
 * Bridges [SyncAuth] to the launcher's [AllavelAccount].
 */
class AllavelSyncAuth(private val account: AllavelAccount) : SyncAuth {
    /**
     * Null unless the state is SignedIn; any other state yields no user.
     */
    override val userId: String?
        get() = (account.state.value as? AllavelAuthState.SignedIn)?.user?.userId

    override suspend fun <T> authorized(block: suspend (accessToken: String) -> T): T =
        account.authorized(block)
}
