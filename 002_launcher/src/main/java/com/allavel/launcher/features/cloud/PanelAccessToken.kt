package com.allavel.launcher.features.cloud

import com.allavel.launcher.auth.allavel.AllavelAccount

/**
 * Fournisseur du jeton d'accès du compte Allavel ([account]) pour le panel ; `force` est
 * transmis tel quel à [AllavelAccount.accessToken].
 */
internal suspend fun panelAccessToken(account: AllavelAccount, force: Boolean): String? =
    account.accessToken(force)
