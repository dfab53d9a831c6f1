/*
 * Turns user input into a collection ID: a bare 6–16 character alphanumeric ID passes through,
 * otherwise an http(s) modrinth.com link whose path begins collection/ followed by a valid ID; any
 * other input yields null.
 */
package com.allavel.launcher.features.collections

import java.net.URI

object CollectionRefs {
    private val ID = Regex("^[A-Za-z0-9]{6,16}$")
    private val HOSTS = setOf("modrinth.com", "www.modrinth.com")

    fun parse(input: String): String? {
        val value = input.trim()
        if (ID.matches(value)) return value
        val normalized =
            if (
                value.startsWith("modrinth.com/") ||
                value.startsWith("www.modrinth.com/")
                ) {
                "https://$value"
            } else {
                value
            }
        val uri = runCatching { URI(normalized) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return null
        val host = uri.host?.lowercase() ?: return null
        if (host !in HOSTS || uri.userInfo != null) return null
        // -1 means the link names no port.
        if (uri.port != -1 && uri.port != 443 && uri.port != 80) return null
        val segments = uri.path.orEmpty().trim('/').split('/')
        return if (segments.size >= 2 && segments[0] == "collection") {
            segments[1].takeIf(ID::matches)
        } else {
            null
        }
    }
}
