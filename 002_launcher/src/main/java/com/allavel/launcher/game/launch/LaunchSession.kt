package com.allavel.launcher.game.launch

/**
 * Launch-time session.
 *
 * `toString` prints only the username, the UUID and the user type; the
 * `accessToken` and the `xuid` are left out.
 */
data class LaunchSession(
    val username: String,
    val uuid: String,
    val accessToken: String,
    val userType: String,
    val xuid: String = "0",
) {
    /**
     * Replaces the generated data-class toString, which would otherwise list accessToken and xuid.
     */
    override fun toString(): String =
        "LaunchSession(username=$username, uuid=$uuid, userType=$userType)"
}
