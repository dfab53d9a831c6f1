package com.allavel.launcher.features.cloud.api

/**
 * A newly created key together with its [token]. [toString] renders the token redacted so it
 * never ends up in logs.
 */
data class NewApiKey(val key: ApiKey, val token: String) {
    /**
     * Replaces the generated data-class toString, which would print the token verbatim.
     */
    override fun toString(): String = "NewApiKey(key=$key, token=<redacted>)"
}
