package com.allavel.launcher.features.collections

/** Guidance + lightweight validation for a personal access token. */
object PersonalAccessTokens {
    /** Create-token page; the user pastes the result. */
    const val SETTINGS_URL = "https://modrinth.com/settings/pats"

    /** Read-only scopes the guide asks for: read your follows/collections,
     *  nothing else. */
    val SCOPES = listOf("USER_READ", "COLLECTION_READ")

    /** Insurance against a paste dragging in whitespace/junk. Only the
     *  shape is checked here, not any particular prefix. */
    private val SHAPE = Regex("""^[A-Za-z0-9_.\-]{16,256}$""")

    /** @return the cleaned token, or null when `raw` doesn't look like one. */
    fun normalize(raw: String): String? = raw.trim().takeIf { it.matches(SHAPE) }
}
