package com.allavel.launcher.game.launch

/**
 * The local account a launch runs as. A closed hierarchy so
 * the launch path is exhaustive over the supported account kinds.
 *
 * [OfflineForTests] fails closed by construction: it can only be built when system property
 * [OFFLINE_TEST_PROPERTY] is explicitly "true".
 */
sealed interface LaunchAccount {
    /** A Microsoft-authenticated account. */
    data class Microsoft(val accountId: String) : LaunchAccount

    /** A Microsoft account, identified by its stored account id, in its offline form. */
    data class MicrosoftOffline(val accountId: String) : LaunchAccount

    /** A local, non-Microsoft account identified by its stored account id. */
    data class Offline(val accountId: String) : LaunchAccount

    /**
     * A test/dev-only offline account built from a Minecraft [username] (safe to log), never a
     * UUID, token, or path. Constructible only when the offline-test property is set.
     */
    class OfflineForTests(
        val username: String,
    ) : LaunchAccount {
        init {
            // The property must be exactly "true". If it is unset, "TRUE" or anything else,
            // construction throws IllegalStateException. The username must then be 3 to 16
            // letters, digits or underscores, so a dashed 36-character UUID fails with
            // IllegalArgumentException.
            check(System.getProperty(OFFLINE_TEST_PROPERTY) == "true") {
                "Offline launching is disabled; sign in with a Microsoft account."
            }
            // Never accept a raw UUID or a long opaque string as a username.
            require(Regex("[A-Za-z0-9_]{3,16}").matches(username)) { "Invalid offline username" }
        }
    }

    companion object {
        /** The system property that enables [OfflineForTests] construction (test/dev only). */
        const val OFFLINE_TEST_PROPERTY = "allavel.test.offline"
    }
}
