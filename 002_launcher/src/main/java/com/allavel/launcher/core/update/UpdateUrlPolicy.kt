package com.allavel.launcher.core.update

/**
 * Hard allow-list for the update-download URL: a URL outside [allowedPrefix] is rejected
 * before any download.
 *
 * Fail-closed: any input we cannot parse/prove is rejected (null / userinfo / encoded
 * traversal / query / fragment / dot-segments). Note java.net.URI does NOT normalize
 * ".." and keeps %2e%2e, so both are rejected explicitly in isAllowed.
 */
class UpdateUrlPolicy(val allowedPrefix: String = DEFAULT_PREFIX) {

    /**
     * With the default prefix, ".../download/latest.json" passes, while ".../download/" itself,
     * ".../download/a?v=1" and ".../download/../x" are rejected.
     */
    fun isAllowed(url: String?): Boolean {
        if (url == null || url.length > 1024) return false
        if ('\\' in url) return false                  // many parsers treat \ as /
        if (url.any { it.isISOControl() || it == ' ' }) return false  // CR/LF/NUL/space
        // A malformed URL returns false instead of throwing.
        val u = runCatching { java.net.URI(url) }.getOrNull() ?: return false
        val p = java.net.URI(allowedPrefix)
        if (!u.scheme.equals(p.scheme, ignoreCase = true)) return false
        // host is null when no server authority parses, and the null-safe equals then matches only
        // a host-less prefix.
        if (!u.host.equals(p.host, ignoreCase = true)) return false
        if (u.userInfo != null) return false            // https://x@host smuggling
        // Ports must match; an explicit :443 is also accepted for an https URL when
        // allowedPrefix omits the port.
        if (u.port != p.port &&
            (p.port != -1 || u.port != 443 || !u.scheme.equals("https", ignoreCase = true))) return false
        if (u.rawQuery != null || u.rawFragment != null) return false
        // rawPath is null for opaque URIs such as "https:x".
        val path = u.rawPath ?: return false
        // Dot-segment traversal check on the RAW percent-encoded path, BEFORE any decode:
        // reject literal and ENCODED ('%2e%2e') dot segments, case-insensitive, and
        // encoded separators.
        if (path.split('/').any {
                it == ".." || it == "." ||
                    it.equals("%2e%2e", ignoreCase = true) ||
                    it.contains("%2f", ignoreCase = true) ||   // encoded '/'
                    it.contains("%5c", ignoreCase = true)      // encoded '\'
            }) return false
        // The path must lie strictly below the prefix path, not equal it.
        return path.startsWith(p.rawPath) && path.length > p.rawPath.length
    }

    companion object {
        /**
         * Keep the trailing slash: it is what makes "/downloads/x" fail the startsWith check.
         */
        const val DEFAULT_PREFIX = "https://launcher.allavel.com/download/"
        const val MANIFEST_URL = "https://launcher.allavel.com/download/latest.json"
    }
}
