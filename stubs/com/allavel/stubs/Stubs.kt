// Stand-ins (not part of the launcher): the list of services that `main` and the tests start.
package com.allavel.stubs

object Stubs {
    /** Each stand-in: the `allavel.<name>.baseUrl` setting it serves and the call that installs its routes. */
    val all: List<Pair<String, (StubServer) -> Unit>> = listOf(
        "api" to StubServer::installAllavelAuthApi,
        "ai" to StubServer::installAiApi,
        "modrinth" to StubServer::installModrinth,
        "mirror" to StubServer::installMirror,
        "mojangMeta" to StubServer::installMojangMeta,
        "mojangMeta" to StubServer::installJavaRuntimes,
        "site" to StubServer::installSite,
        "api" to StubServer::installFriendsApi,
        "api" to StubServer::installSafetyApi,
        "api" to StubServer::installModulesApi,
        "cloud" to StubServer::installCloudApi,
        "cloud" to StubServer::installCloudBilling,
        "panel" to StubServer::installPanelApi,
        "anyserver" to StubServer::installAnyServerApi,
        "mcjars" to StubServer::installMcJars,
        "hangar" to StubServer::installHangar,
        "mclogs" to StubServer::installMclogs,
        "relay" to StubServer::installRelay,
        "api" to StubServer::installSharedInstancesApi,
        "api" to StubServer::installSyncApi,
        "modrinth" to StubServer::installModrinthCollections,
        "curseforge" to StubServer::installCurseForge,
        "api" to StubServer::installShareApi,
        "api" to StubServer::installRatingsApi,
        "api" to StubServer::installTrendingApi,
        "msaLogin" to StubServer::installMicrosoftAuth,
        "xboxUserAuth" to StubServer::installXboxUserAuth,
        "xsts" to StubServer::installXsts,
        "minecraftServices" to StubServer::installMinecraftServices,
        "mojangApi" to StubServer::installMojangApi,
        "mojangSession" to StubServer::installMojangSession,
        "textures" to StubServer::installTextures,
        "api" to StubServer::installTelemetryApi,
        "mojangContent" to StubServer::installMojangContent,
        "cloud" to StubServer::installCloudServerFiles,
        "cloud" to StubServer::installCloudServerManage,
        "cloud" to StubServer::installCloudAccountApi,
        "cloud" to StubServer::installCloudSupportApi,
        "panel" to StubServer::installPanelTransfers,
        "fabricMeta" to StubServer::installFabricMeta,
        "mirror" to StubServer::installForgeMaven,
        "geyser" to StubServer::installGeyser,
        "hangarCdn" to StubServer::installHangarCdn,
        "discord" to StubServer::installDiscordWebhooks,
    )

    /** Starts every stand-in and points the launcher's endpoints (read from system properties) at them. */
    fun start(port: Int = 0): StubServer = StubServer(port).also { server ->
        for ((name, install) in all) {
            install(server)
            System.setProperty("allavel.$name.baseUrl", server.url(name))
        }
    }
}
