package com.allavel.launcher.features.skins

import com.allavel.launcher.auth.microsoft.MicrosoftAccountManager

/**
 * Adapts MicrosoftAccountManager to SkinAccounts; every call delegates by account id.
 */
class SkinAccountsCompanionOf1(
    private val manager: MicrosoftAccountManager,
) : SkinAccounts {
    override suspend fun token(accountId: String): String = manager.sessionFor(accountId).accessToken
    override suspend fun refresh(accountId: String) {
        manager.refreshNow(accountId)
    }

    /**
     * Null skinUrl or variant passes through to the manager unchanged.
     */
    override fun skinChanged(accountId: String, skinUrl: String?, variant: String?) {
        manager.updateSkin(accountId, skinUrl, variant)
    }
}
