package com.allavel.launcher.features.skins

import com.allavel.launcher.core.AppServices

/**
 * Facade des skins.
 */
val AppServices.skins: SkinsService get() = feature(SkinsService::class) {
    // textureDownload returns null without any request when textureUrl yields null for the given
    // URL.
    SkinsService(
        api = SkinsApi(http, endpoints.minecraftServices),
        accounts = SkinAccounts.of(microsoft),
        library = SkinLibrary(paths.root.resolve("skins"), trash),
        scope = scope,
        notifier = notifier,
        // Besides https links, the configured Mojang hosts (which a run may point at a local address).
        fetcher = SkinDownloader(http) { uri ->
            SkinSources.isAllowedByPolicy(uri) || listOf(endpoints.mojangApi, endpoints.mojangSession, endpoints.minecraftTextures)
                .any { uri.toString().startsWith("$it/") }
        }.let {
            // One SkinDownloader instance is shared by the fetcher and its PlayerLookup.
            SkinFetcher(
                downloader = it,
                lookup = PlayerLookup(it, endpoints),
                endpoints = endpoints,
            )
        },
        fetchTexture = { url ->
            // The texture is fetched from the configured textures host.
            val texUrl = SkinsService.textureUrl(url)?.let { SkinSources.textureHash(it) }
                ?.let { "${endpoints.minecraftTextures}/texture/$it" }
            if (texUrl == null) null else images.bytes(texUrl)
        },
    )
}
