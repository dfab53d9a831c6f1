// Stand-ins (not part of the launcher): the list of services that `main` and the tests start.
package com.allavel.stubs

object Stubs {
    /** Each stand-in: the `allavel.<name>.baseUrl` setting it serves and the call that installs its routes. */
    val all: List<Pair<String, (StubServer) -> Unit>> = listOf(
        "mirror" to StubServer::installMirror,
        "mojangMeta" to StubServer::installMojangMeta,
        "api" to StubServer::installAllavelAuthApi,
        "msaLogin" to StubServer::installMicrosoftAuth,
        "xboxUserAuth" to StubServer::installXboxUserAuth,
        "xsts" to StubServer::installXsts,
        "minecraftServices" to StubServer::installMinecraftServices,
        "mojangApi" to StubServer::installMojangApi,
        "mojangSession" to StubServer::installMojangSession,
        "textures" to StubServer::installTextures,
    )

    /** Starts every stand-in and points the launcher's endpoints (read from system properties) at them. */
    fun start(port: Int = 0): StubServer = StubServer(port).also { server ->
        for ((name, install) in all) {
            install(server)
            System.setProperty("allavel.$name.baseUrl", server.url(name))
        }
    }
}
