/*
 * Holds the base URL of each remote service the launcher calls, with a built-in default for every
 * field, and builds an instance from JVM system properties. fromSystemProperties reads one
 * property per field through prop, which trims whitespace and trailing slashes and treats blank
 * values as unset, so any property that is missing or empty keeps its default. curseForgeProxy is
 * the one field with no default constant of its own: in both the constructor and the property path
 * it follows the API base. Values stay plain strings, and nothing here checks that they parse as
 * URLs.
 */
package com.allavel.launcher.core

/** Base URLs for remote services used by the launcher. */
data class Endpoints(
    val allavelApi: String = DEFAULT_API,
    val ai: String = DEFAULT_AI,
    val cloud: String = DEFAULT_CLOUD,
    val panel: String = DEFAULT_PANEL,
    val modrinth: String = DEFAULT_MODRINTH,
    val curseForgeProxy: String = allavelApi,
    val mclogs: String = DEFAULT_MCLOGS,
    val site: String = DEFAULT_SITE,
    val mojangApi: String = DEFAULT_MOJANG_API,
    val mojangSession: String = DEFAULT_MOJANG_SESSION,
    val minecraftTextures: String = DEFAULT_MINECRAFT_TEXTURES,
    val nameMcImages: String = DEFAULT_NAMEMC_IMAGES,
    val mojangMeta: String = DEFAULT_MOJANG_META,
    val downloadMirror: String = "https://mirror.vendor.example",
    val anyServer: String = DEFAULT_ANYSERVER,
    val mcjars: String = DEFAULT_MCJARS,
    val hangar: String = DEFAULT_HANGAR,
    val msaLogin: String = DEFAULT_MSA_LOGIN,
    val xboxUserAuth: String = DEFAULT_XBOX_USER_AUTH,
    val xsts: String = DEFAULT_XSTS,
    val minecraftServices: String = DEFAULT_MINECRAFT_SERVICES,
    val mojangContent: String = DEFAULT_MOJANG_CONTENT,
    val fabricMeta: String = DEFAULT_FABRIC_META,
    val geyser: String = DEFAULT_GEYSER,
    val hangarCdn: String = DEFAULT_HANGAR_CDN,
    val discord: String = DEFAULT_DISCORD,
) {
    /**
     * Property keys and default base URLs are kept together, so each field's override key sits
     * next to its fallback.
     */
    companion object {
        const val API_PROPERTY = "allavel.api.baseUrl"
        const val AI_PROPERTY = "allavel.ai.baseUrl"
        const val CLOUD_PROPERTY = "allavel.cloud.baseUrl"
        const val PANEL_PROPERTY = "allavel.panel.baseUrl"
        const val MODRINTH_PROPERTY = "allavel.modrinth.baseUrl"
        const val CURSEFORGE_PROPERTY = "allavel.curseforge.baseUrl"
        const val MCLOGS_PROPERTY = "allavel.mclogs.baseUrl"
        const val SITE_PROPERTY = "allavel.site.baseUrl"
        const val MOJANG_API_PROPERTY = "allavel.mojangApi.baseUrl"
        const val MOJANG_SESSION_PROPERTY = "allavel.mojangSession.baseUrl"
        const val TEXTURES_PROPERTY = "allavel.textures.baseUrl"
        const val NAMEMC_IMAGES_PROPERTY = "allavel.namemcImages.baseUrl"
        /**
         * MIRROR_PROPERTY feeds downloadMirror. Its fallback is written out as the same literal
         * both here and in the constructor default rather than as a DEFAULT_ constant, so a change
         * to it must be made in both places.
         */
        const val MIRROR_PROPERTY = "allavel.mirror.baseUrl"
        const val ANYSERVER_PROPERTY = "allavel.anyserver.baseUrl"
        const val MCJARS_PROPERTY = "allavel.mcjars.baseUrl"
        const val HANGAR_PROPERTY = "allavel.hangar.baseUrl"
        const val MOJANG_META_PROPERTY = "allavel.mojangMeta.baseUrl"
        const val MSA_LOGIN_PROPERTY = "allavel.msaLogin.baseUrl"
        const val XBOX_USER_AUTH_PROPERTY = "allavel.xboxUserAuth.baseUrl"
        const val XSTS_PROPERTY = "allavel.xsts.baseUrl"
        const val MINECRAFT_SERVICES_PROPERTY = "allavel.minecraftServices.baseUrl"
        const val MOJANG_CONTENT_PROPERTY = "allavel.mojangContent.baseUrl"
        const val FABRIC_META_PROPERTY = "allavel.fabricMeta.baseUrl"
        const val GEYSER_PROPERTY = "allavel.geyser.baseUrl"
        const val HANGAR_CDN_PROPERTY = "allavel.hangarCdn.baseUrl"
        const val DISCORD_PROPERTY = "allavel.discord.baseUrl"

        /**
         * The defaults carry no trailing slash, which is the same shape prop gives to overridden
         * values.
         */
        const val DEFAULT_API = "https://launcher-api.vendor.example"
        const val DEFAULT_AI = "https://launcher-ai.vendor.example"
        const val DEFAULT_CLOUD = "https://vendor.example"
        const val DEFAULT_PANEL = "https://panel.vendor.example"
        const val DEFAULT_MODRINTH = "https://api.modrinth.com"
        const val DEFAULT_MCLOGS = "https://api.mclo.gs"
        const val DEFAULT_SITE = "https://launcher.vendor.example"
        const val DEFAULT_MOJANG_API = "https://api.mojang.com"
        const val DEFAULT_MOJANG_SESSION = "https://sessionserver.mojang.com"
        const val DEFAULT_MINECRAFT_TEXTURES = "https://textures.minecraft.net"
        const val DEFAULT_NAMEMC_IMAGES = "https://s.namemc.com"
        const val DEFAULT_ANYSERVER = "https://anyserver.pro"
        const val DEFAULT_MCJARS = "https://versions.mcjars.app"
        const val DEFAULT_HANGAR = "https://hangar.papermc.io"
        const val DEFAULT_MOJANG_META = "https://piston-meta.mojang.com"
        const val DEFAULT_MSA_LOGIN = "https://login.live.com"
        const val DEFAULT_XBOX_USER_AUTH = "https://user.auth.xboxlive.com"
        const val DEFAULT_XSTS = "https://xsts.auth.xboxlive.com"
        const val DEFAULT_MINECRAFT_SERVICES = "https://api.minecraftservices.com"
        const val DEFAULT_MOJANG_CONTENT = "https://launchercontent.mojang.com"
        /**
         * Unlike the other defaults, this one ends in a path segment. An override replaces the
         * whole value, path included.
         */
        const val DEFAULT_FABRIC_META = "https://meta.fabricmc.net/v2"
        const val DEFAULT_GEYSER = "https://download.geysermc.org"
        const val DEFAULT_HANGAR_CDN = "https://hangarcdn.papermc.io"
        const val DEFAULT_DISCORD = "https://discord.com"

        /**
         * Builds an instance in which every field comes from its property when that property is
         * set and non-blank, and from its default otherwise. Properties are read at the moment of
         * the call, so a property set afterwards has no effect on an instance already built.
         */
        fun fromSystemProperties(): Endpoints {
            // The API base is read once so an unset CurseForge property falls back to the
            // overridden API, not DEFAULT_API. This matches the constructor default, which ties
            // curseForgeProxy to allavelApi.
            val api = prop(API_PROPERTY) ?: DEFAULT_API
            // The arguments are passed by name, so their order here does not need to match the
            // order of the constructor parameters.
            return Endpoints(
                allavelApi = api,
                ai = prop(AI_PROPERTY) ?: DEFAULT_AI,
                cloud = prop(CLOUD_PROPERTY) ?: DEFAULT_CLOUD,
                panel = prop(PANEL_PROPERTY) ?: DEFAULT_PANEL,
                modrinth = prop(MODRINTH_PROPERTY) ?: DEFAULT_MODRINTH,
                curseForgeProxy = prop(CURSEFORGE_PROPERTY) ?: api,
                mclogs = prop(MCLOGS_PROPERTY) ?: DEFAULT_MCLOGS,
                site = prop(SITE_PROPERTY) ?: DEFAULT_SITE,
                mojangApi = prop(MOJANG_API_PROPERTY) ?: DEFAULT_MOJANG_API,
                mojangSession = prop(MOJANG_SESSION_PROPERTY) ?: DEFAULT_MOJANG_SESSION,
                minecraftTextures = prop(TEXTURES_PROPERTY) ?: DEFAULT_MINECRAFT_TEXTURES,
                nameMcImages = prop(NAMEMC_IMAGES_PROPERTY) ?: DEFAULT_NAMEMC_IMAGES,
                mojangMeta = prop(MOJANG_META_PROPERTY) ?: DEFAULT_MOJANG_META,
                downloadMirror = prop(MIRROR_PROPERTY) ?: "https://mirror.vendor.example",
                anyServer = prop(ANYSERVER_PROPERTY) ?: DEFAULT_ANYSERVER,
                mcjars = prop(MCJARS_PROPERTY) ?: DEFAULT_MCJARS,
                hangar = prop(HANGAR_PROPERTY) ?: DEFAULT_HANGAR,
                msaLogin = prop(MSA_LOGIN_PROPERTY) ?: DEFAULT_MSA_LOGIN,
                xboxUserAuth = prop(XBOX_USER_AUTH_PROPERTY) ?: DEFAULT_XBOX_USER_AUTH,
                xsts = prop(XSTS_PROPERTY) ?: DEFAULT_XSTS,
                minecraftServices = prop(MINECRAFT_SERVICES_PROPERTY) ?: DEFAULT_MINECRAFT_SERVICES,
                mojangContent = prop(MOJANG_CONTENT_PROPERTY) ?: DEFAULT_MOJANG_CONTENT,
                fabricMeta = prop(FABRIC_META_PROPERTY) ?: DEFAULT_FABRIC_META,
                geyser = prop(GEYSER_PROPERTY) ?: DEFAULT_GEYSER,
                hangarCdn = prop(HANGAR_CDN_PROPERTY) ?: DEFAULT_HANGAR_CDN,
                discord = prop(DISCORD_PROPERTY) ?: DEFAULT_DISCORD,
            )
        }

        private fun prop(name: String): String? {
            val value = System.getProperty(name)?.trim()?.trimEnd('/')
            return value?.takeIf { it.isNotBlank() }
        }
    }
}
