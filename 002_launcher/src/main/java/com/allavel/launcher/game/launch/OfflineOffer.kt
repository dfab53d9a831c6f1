package com.allavel.launcher.game.launch

import com.allavel.launcher.game.client.ClientMode

/**
 * An offer to launch the instance [instanceId] offline with the given account.
 */
data class OfflineOffer(
    val instanceId: String,
    val accountId: String,
    val accountName: String,
    val quickPlay: QuickPlay?,
    val clientMode: ClientMode,
)
