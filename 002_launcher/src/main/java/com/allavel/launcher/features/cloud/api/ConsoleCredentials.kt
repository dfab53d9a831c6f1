package com.allavel.launcher.features.cloud.api

/**
 * Credentials for the console: [token] authorizes the connection and
 * [socketUrl] is the socket the terminal opens.
 */
data class ConsoleCredentials(
    val token: String,
    val socketUrl: String,
) {
    // Keep the token out of any accidental log output.
    override fun toString(): String = "ConsoleCredentials(socketUrl=$socketUrl, token=<redacted>)"
}
