/*
 * Holds the wizard's server settings and turns them into an ordered key/value map that
 * ServerProperties.write can merge into the file; the companion lists gamemode and difficulty
 * names.
 */
package com.allavel.launcher.features.hosting.local

/**
 * The set of `server.properties` entries the setup wizard writes.
 */
data class ServerPropertiesSpec(
    val port: Int,
    val motd: String,
    val maxPlayers: Int,
    val gamemode: String,
    val difficulty: String,
    val onlineMode: Boolean,
) {
    /**
     * The single port fills both server-port and query.port (25565 gives "25565" for each), and
     * enable-status is always "true".
     */
    fun toMap(): Map<String, String> = linkedMapOf(
        "server-port" to port.toString(),
        "query.port" to port.toString(),
        "motd" to motd,
        "max-players" to maxPlayers.toString(),
        "gamemode" to gamemode,
        "difficulty" to difficulty,
        "online-mode" to onlineMode.toString(),
        "enable-status" to "true",
    )

    companion object {
        val GAMEMODES = listOf("survival", "creative", "adventure")
        val DIFFICULTIES = listOf("peaceful", "easy", "normal", "hard")
    }
}
