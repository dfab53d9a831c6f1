package com.allavel.launcher.features.servers.join

import com.allavel.launcher.features.modpacks.share.ShareCodeLink
import java.net.URI

/**
 * Host allow-list for suggested pack links: HTTPS only, no user info,
 * default port, and the host must be one of [HOSTS] or a subdomain of one.
 */
object PackLinks {

    private val HOSTS = listOf(
        "modrinth.com",
        "curseforge.com",
        "technicpack.net",
        "feed-the-beast.com",
        "ftb.team",
        "allavel.com",
    )

    fun isAllowed(url: String?): Boolean {
        @Suppress("TooGenericExceptionCaught")
        val uri = try {
            URI(url?.trim() ?: return false)
        } catch (e: Throwable) {
            return false
        }
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (uri.userInfo != null) return false
        // -1 means no port was written; an explicit 443 is the HTTPS default.
        if (uri.port != -1 && uri.port != 443) return false
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return false
        // Requiring the leading dot admits subdomains but rejects lookalikes such as
        // "notmodrinth.com".
        return HOSTS.any { host == it || host.endsWith(".$it") }
    }

    fun parse(url: String?): SuggestedPack? {
        if (!isAllowed(url)) return null
        // isAllowed returned false for null, so this cannot throw.
        val clean = url!!.trim()
        val host = URI(clean).host.lowercase()
        if (host == "allavel.com" || host.endsWith(".allavel.com")) {
            // Unparseable share links fall through as plain links.
            ShareCodeLink.INSTANCE.parse(url)?.let { return SuggestedPack.Code(it) }
        }
        return SuggestedPack.Link(clean)
    }
}
