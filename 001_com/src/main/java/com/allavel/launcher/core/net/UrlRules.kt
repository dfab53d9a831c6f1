package com.allavel.launcher.core.net

import java.net.URI

/**
 * URL policy shared by the providers, kept in one place rather than being re-derived at each call
 * site.
 */
object UrlRules {
    /** Lower-case host of [url], or null when it has none or does not parse. */
    fun hostOf(url: String): String? = runCatching { URI(url).host?.lowercase() }.getOrNull()

    /**
     * True when [url] is `https`, carries no userinfo and targets the default port, and its host
     * satisfies [allowedHost]. Everything else is a hard reject.
     */
    fun isHttpsOnHosts(url: String?, allowedHost: (String) -> Boolean): Boolean {
        if (url == null) return false
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        // Opaque or host-less URIs have no host and are rejected.
        val host = uri.host?.lowercase() ?: return false
        // Port -1 means no port was written, and an explicit 443 is the same endpoint. Userinfo
        // such as user@host is refused.
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443) &&
            allowedHost(host)
    }
}
