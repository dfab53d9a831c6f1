package com.allavel.launcher.core.net

import java.net.URI
import java.util.Locale

/**
 * [DownloadMirror] backed by a mirror at [base].
 *
 * The mirrored path follows the upstream URL: the mirror root, then the
 * upstream host, then the upstream path and query.
 */
internal class DownloadMirrors(private val base: () -> String) : DownloadMirror {

    override fun mirrorFor(request: DownloadRequest): String? {
        // Only requests with checksums are mirrored.
        if (request.checksums.isEmpty()) return null
        // Trailing slashes are trimmed so the join adds exactly one. A blank base has no host and
        // turns mirroring off.
        val root = base().trim().trimEnd('/')
        return if (isUsableBase(root)) mirrorUrl(root, request.url) else null
    }

    internal companion object {
        /** Default mirror address. */
        const val DEFAULT_BASE = "https://mirror.launcher.example"

        /**
         * The upstream hosts the mirror serves: vanilla, Fabric, Quilt,
         * LegacyFabric, NeoForge, Forge.
         */
        val HOSTS = setOf(
            "piston-data.mojang.com",
            "piston-meta.mojang.com",
            "launcher.mojang.com",
            "launchermeta.mojang.com",
            "libraries.minecraft.net",
            "resources.download.minecraft.net",
            "maven.fabricmc.net",
            "maven.quiltmc.org",
            "maven.legacyfabric.net",
            "maven.neoforged.net",
            "maven.minecraftforge.net",
            "files.minecraftforge.net",
        )

        /**
         * Accepted only over HTTPS, except the two loopback spellings, and
         * only without user info, query or fragment.
         */
        fun isUsableBase(base: String): Boolean {
            val uri = runCatching { URI(base) }.getOrNull() ?: return false
            // A query or fragment on the root would swallow the path appended after it.
            if (uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null) return false
            val host = uri.host?.takeIf { it.isNotBlank() } ?: return false
            return when (uri.scheme?.lowercase(Locale.ROOT)) {
                "https" -> true
                "http" -> host == "127.0.0.1" || host == "localhost"
                else -> false
            }
        }

        /**
         * null for anything the mirror should not see: a host off the list, a
         * path with `..` or `.`, a bare host, or an upstream that is not https.
         */
        fun mirrorUrl(root: String, url: String): String? {
            if (!UrlRules.isHttpsOnHosts(url) { it in HOSTS }) return null
            val uri = URI(url)
            // rawPath, not path: decoding would turn `%2e%2e` into `..` and
            // smuggle a traversal past the check below.
            val path = uri.rawPath ?: return null
            if (!path.startsWith("/") || path.length <= 1) return null
            // Checked per segment, so a name like `a..b` still passes, while `/a/../b` splits into
            // "", a, .., b and is refused.
            if (path.split('/').any { it == ".." || it == "." }) return null
            // The host is lowercased so case variants share one mirror path, and any fragment is
            // dropped. Example: libraries.minecraft.net/a/b.jar?x=1 maps to
            // root/libraries.minecraft.net/a/b.jar?x=1.
            return root +
                "/" + uri.host.lowercase(Locale.ROOT) +
                path +
                uri.rawQuery?.let { "?$it" }.orEmpty()
        }
    }
}
