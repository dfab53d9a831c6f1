package com.allavel.launcher.ui.richtext

import com.allavel.launcher.core.platform.DesktopIntegration

/**
 * Allowlist for links and images, applied on top of the parse-time
 * safe-scheme check. A null set leaves that category unrestricted; an empty
 * set blocks it entirely.
 */
data class LinkAllowlist(
    val links: Set<String>?,
    val images: Set<String>?,
) {
    /** The link's web URL, or null when it is not a web URL or not allowlisted. */
    fun link(url: String?): String? {
        // The allowlist is matched against the value webUrlOrNull returns, not the raw url.
        val safe = DesktopIntegration.webUrlOrNull(url) ?: return null
        return safe.takeIf { links == null || it in links }
    }

    /** Whether the image URL may be shown. */
    fun image(url: String): Boolean = images == null || url in images

    companion object {
        /**
         * Unrestricted still rejects links that are not web URLs; only images pass unchecked.
         */
        val Unrestricted = LinkAllowlist(null, null)
        val NoLinksOrImages = LinkAllowlist(emptySet(), emptySet())
    }
}
