package com.allavel.launcher.core.net

import java.net.URI

/** Maps official Minecraft source URLs onto the configured prefetch mirror. */
class DownloadMirrors(private val base: () -> String) : DownloadMirror {
    override fun mirrorFor(request: DownloadRequest): String? {
        // Only requests that declare digests are mirrored.
        if (request.checksums.isEmpty()) return null
        // The base is read on every request, so setting changes apply at once. The trailing slash
        // is trimmed so the joined URL has a single slash.
        val root = base().trim().trimEnd('/').takeIf(::isUsableBase) ?: return null
        return mirrorUrl(root, request.url)
    }

    companion object {
        const val DEFAULT_BASE = "https://downloads-mirror.example"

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

        // A mirror BASE must be https (or plain http on loopback) and may
        // carry no credentials, query or fragment of its own; every request
        // path is appended below.
        fun isUsableBase(base: String): Boolean {
            val uri = runCatching { URI(base) }.getOrNull() ?: return false
            if (uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null) return false
            val host = uri.host ?: return false
            if (host.isBlank()) return false
            return uri.scheme?.lowercase() == "https" ||
                (uri.scheme?.lowercase() == "http" && (uri.host == "127.0.0.1" || uri.host == "localhost"))
        }

        fun mirrorUrl(root: String, url: String): String? {
            // Non-https URLs and hosts outside HOSTS return null and are fetched from the source.
            if (!UrlRules.isHttpsOnHosts(url, HOSTS::contains)) return null
            val uri = URI(url)
            // rawPath, not path: %-escapes are kept as they appear on the wire.
            val path = uri.rawPath?.takeIf { it.startsWith("/") && it.length > 1 } ?: return null
            // No dot segments in the mirrored path.
            if (path.split('/').any { it == ".." || it == "." }) return null
            val query = uri.rawQuery?.let { "?$it" }.orEmpty()
            // The source host is lowercased in the mirror path.
            return "$root/${uri.host.lowercase()}$path$query"
        }
    }
}
