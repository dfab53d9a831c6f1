package com.allavel.launcher.features.hosting.local

/**
 * The player list files a list screen can target.
 *
 * [file] is the file name of the list.
 */
enum class PlayerListKind(val file: String) {
    WHITELIST("whitelist.json"),
    OPS("ops.json"),
    BANNED_PLAYERS("banned-players.json"),
    BANNED_IPS("banned-ips.json");

    /**
     * Only the IP ban list holds addresses; the other lists hold players.
     */
    val byIp: Boolean get() = this == BANNED_IPS
}
