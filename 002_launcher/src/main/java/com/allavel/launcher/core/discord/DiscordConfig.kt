package com.allavel.launcher.core.discord

/**
 * The Discord Application ID the launcher identifies as for Rich Presence.
 *
 * It is the client_id sent in the IPC handshake.
 */
object DiscordConfig {

    /** The default application. */
    const val APP_ID: String = "000000000000000000"

    /** System property that overrides the Application ID. */
    const val PROPERTY: String = "allavel.discord.appId"

    /** Art key of the large image on the application. */
    const val LARGE_IMAGE: String = "allavel"

    /**
     * `matches` needs the whole string to fit, so surrounding text or a 14-digit id fails.
     */
    private val snowflake = Regex("[0-9]{15,21}")

    /**
     * The client id to register presence under, or null to stay offline.
     *
     * A blank override falls back to [APP_ID]; an id that is not a snowflake
     * yields null.
     */
    fun appId(property: String? = System.getProperty(PROPERTY)): String? {
        // A whitespace-only override counts as absent.
        val chosen = property?.trim()?.takeIf { it.isNotEmpty() } ?: APP_ID
        // The check runs after the fallback, so [APP_ID] itself must also match or presence stays
        // off.
        return chosen.takeIf { it.matches(snowflake) }
    }
}
