package com.allavel.launcher.features.skins

import java.net.URI
import java.net.URLDecoder

/**
 * Turns a free-form skin reference into one normalized [SkinSource], and refuses anything it
 * cannot identify rather than guessing.
 */
object SkinSources {

    /** Minecraft usernames: 3 to 16 letters, digits or underscores. */
    val NAME = Regex("^[A-Za-z0-9_]{3,16}$")

    private val UUID_PLAIN = Regex("^[0-9a-fA-F]{32}$")
    private val UUID_DASHED =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    /** NameMC skin ids are 16 hex characters. */
    private val NAMEMC_SKIN_ID = Regex("^[0-9a-fA-F]{16}$")

    /** Textures CDN hashes are hex digests. */
    private val TEXTURE_HASH = Regex("^[0-9a-fA-F]{16,128}$")

    /** The host Mojang serves official skin textures from. */
    const val TEXTURE_HOST = "textures.minecraft.net"

    /** A link longer than this is refused rather than parsed. */
    const val MAX_LINK = 2048

    /** Whether [name] is a plausible Minecraft username, checkable before anything is downloaded. */
    fun isValidName(name: String): Boolean = NAME.matches(name)

    /**
     * Never throws; anything it cannot identify comes back as Refused with the message to show.
     */
    fun parse(input: String): SkinSource {
        val text = input.trim()
        if (text.isEmpty()) return SkinSource.Refused(SkinsStrings.sourceEmpty)
        // The length limit applies to the trimmed text.
        if (text.length > MAX_LINK) {
            return SkinSource.Refused(SkinsStrings.sourceUnrecognised)
        }

        // Names are checked before uuids and links. A bare 16-hex NameMC id therefore reads as a
        // player name, while a 32-hex uuid is too long to be a name.
        if (isValidName(text)) return SkinSource.PlayerName(text)

        uuidOf(text)?.let { return SkinSource.PlayerUuid(it) }

        // A bare host with a path is treated as an https link.
        val withScheme = when {
            "://" in text -> text
            text.none { it.isWhitespace() } && "/" in text && '.' in text.substringBefore('/') ->
                "https://$text"
            // A slash/colon without a host is a half-typed url, not a username to look up.
            '/' in text || ':' in text -> return SkinSource.Refused(SkinsStrings.sourceUnrecognised)
            else -> return SkinSource.Refused(SkinsStrings.invalidPlayerName)
        }

        // The URI constructor throws on malformed text, which is refused here.
        val uri = runCatching { URI(withScheme) }.getOrNull()
            ?: return SkinSource.Refused(SkinsStrings.sourceUnrecognised)
        val scheme = uri.scheme?.lowercase()
        // A trailing dot is dropped so "namemc.com." matches the host checks below.
        val host = uri.host?.lowercase()?.removeSuffix(".")
        if (scheme !in setOf("http", "https") || host.isNullOrEmpty()) {
            return SkinSource.Refused(SkinsStrings.sourceUnrecognised)
        }
        // Links carrying userinfo or a non-standard port are refused.
        if (uri.rawUserInfo != null ||
            (uri.port != -1 && uri.port != 443 && uri.port != 80)) {
            return SkinSource.Refused(SkinsStrings.sourceUnrecognised)
        }
        // The raw path keeps percent-escapes, and empty segments are dropped, so "//i//x.png"
        // gives ["i", "x.png"].
        val segments = (uri.rawPath ?: "").split('/').filter { it.isNotEmpty() }

        when {
            // This is checked before the wider namemc.com branch. A non-matching path here falls
            // through to the direct-image-link rule.
            host == "s.namemc.com" -> {
                // NameMC's image CDN path /i/<id>.png.
                val id = segments.takeIf { it.size == 2 && it[0] == "i" }?.get(1)?.removeSuffix(".png")
                if (id != null && NAMEMC_SKIN_ID.matches(id)) {
                    return SkinSource.NameMcSkin(id.lowercase())
                }
            }
            host == "namemc.com" || host.endsWith(".namemc.com") -> {
                return when (segments.firstOrNull()?.lowercase()) {
                    "skin" -> {
                        val id = segments.getOrNull(1)?.takeIf { NAMEMC_SKIN_ID.matches(it) }
                        if (id != null) return SkinSource.NameMcSkin(id.lowercase())
                        SkinSource.Refused(SkinsStrings.sourceUnrecognised)
                    }
                    "profile" -> {
                        // URLDecoder also turns '+' into a space, which then fails both checks.
                        val second = segments.getOrNull(1)?.let { URLDecoder.decode(it, Charsets.UTF_8) }.orEmpty()
                        uuidOf(second)?.let { return SkinSource.PlayerUuid(it) }
                        // A profile segment may carry a suffix after the first dot; only the name counts.
                        val name = second.substringBefore('.')
                        if (isValidName(name)) return SkinSource.PlayerName(name)
                        SkinSource.Refused(SkinsStrings.sourceUnrecognised)
                    }
                    // Other NameMC pages are not skins.
                    else -> SkinSource.Refused(SkinsStrings.sourceNameMcOther)
                }
            }
            host == TEXTURE_HOST -> {
                segments.takeIf { it.size == 2 && it[0] == "texture" }?.get(1)
                    ?.takeIf { TEXTURE_HASH.matches(it) }
                    ?.let { return SkinSource.MinecraftTexture(it.lowercase()) }
                return SkinSource.Refused(SkinsStrings.sourceUnrecognised)
            }
        }

        // Any other https link is taken as a direct image link.
        if (scheme == "https" && uri.port != 80) return SkinSource.ImageLink(uri.toString())

        // Reached by plain http links and by https links on port 80.
        return SkinSource.Refused(SkinsStrings.httpsOnly)
    }

    /** The hyphen-free lowercase form of [text] if it is a Mojang uuid, in either shape. */
    fun uuidOf(text: String): String? = when {
        UUID_PLAIN.matches(text) -> text.lowercase()
        UUID_DASHED.matches(text) -> text.replace("-", "").lowercase()
        else -> null
    }

    /** The texture hash a textures.minecraft.net [url] points at, or null. */
    fun textureHash(url: String): String? = (parse(url) as? SkinSource.MinecraftTexture)?.hash

    /** How a skin preview failed, when the failure is a known one. */
    enum class PreviewOutcome { INVALID, OVERSIZED }

    /** The download policy: only https links with a host, no userinfo and the default port. */
    fun isAllowedByPolicy(uri: URI): Boolean = isHttps(uri)

    /** True when [uri] is an https link with a host, no userinfo and the default https port. */
    fun isHttps(uri: URI): Boolean =
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.rawUserInfo == null &&
            (uri.port == -1 || uri.port == 443) &&
            !uri.host.isNullOrEmpty()
}
