package com.allavel.launcher.core

/** Combines the friends-beta flag/server-sharing setting with the friend-server map into one pair. */
class SettingsPairCombiner {
    /**
     * The result is ((friendsEnabled, shareServer), servers), and an empty server map passes
     * through unchanged.
     */
    suspend operator fun invoke(
        settings: Pair<Boolean, Boolean>,
        friendServers: Map<String, String>,
    ) = settings to friendServers
}
