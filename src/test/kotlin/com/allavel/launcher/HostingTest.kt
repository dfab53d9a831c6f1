package com.allavel.launcher

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.features.hosting.HostingSettingsRepository
import com.allavel.launcher.features.hosting.TunnelRoute
import com.allavel.launcher.features.hosting.tunnel.TunnelState
import com.allavel.launcher.features.hosting.local.EulaNotAcceptedException
import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.features.hosting.local.McJarsApi
import com.allavel.launcher.features.hosting.local.NewLocalServer
import com.allavel.launcher.features.hosting.local.ServerRunState
import com.allavel.launcher.features.hosting.mods.ServerRunningException
import com.allavel.launcher.features.hosting.plugins.PluginPlatform
import com.allavel.launcher.features.hosting.plugins.PluginSource
import com.allavel.launcher.features.hosting.plugins.ServerPlugins
import com.allavel.launcher.features.hosting.share.ShareException
import com.allavel.launcher.features.hosting.share.ShareKind
import com.allavel.launcher.features.hosting.tunnel.TunnelClient
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.protocol.McPackets
import com.allavel.launcher.features.servers.protocol.ServerListPing
import com.allavel.launcher.game.java.RuntimeMarker
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.stubs.Hangar
import com.allavel.stubs.McJars
import com.allavel.stubs.Mirror
import com.allavel.stubs.Stubs
import com.allavel.stubs.TunnelRelay
import com.allavel.stubs.gameserver.StatusResponder
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/**
 * P8-05 (create a local server), P8-06 (run and administer it), P8-07 (server plugins), P8-08 (auto-sleep),
 * P8-09 (tunnel through a custom relay), P8-11 (finding a running server to share) and P8-13 (hosting settings):
 * a server made through the hosting service from the MCJars stand-in (its jar from the mirror), started as the
 * stand-in game server on this JVM's Java and driven through its console; plugins from the Hangar stand-in; its
 * tunnel through the relay stand-in.
 */
class HostingTest {
    @TempDir
    lateinit var root: Path

    private val stubs = Stubs.start()
    private val services by lazy { AppServices(LauncherPaths(root).ensureCreated()) }
    private var started = false

    @AfterTest
    fun cleanUp() {
        if (started) {
            services.hosting.local.servers.value.forEach { services.hosting.local.runtime(it.id).process?.destroyForcibly() }
            services.close()
        }
        stubs.close()
    }

    @Test
    fun `a local server is created from the chosen software and version`() = runBlocking {
        val server = createServer()
        val dir = services.hosting.local.serverDir(server.id)
        assertContentEquals(McJars.of(stubs).jar, Files.readAllBytes(dir.resolve("server.jar")))
        assertEquals("server.jar", server.launch.jar)
        assertEquals(Mirror.VERSION, server.minecraftVersion)
        assertTrue(Files.readAllLines(dir.resolve("eula.txt")).contains("eula=true"))
        val properties = Files.readString(dir.resolve("server.properties"))
        assertTrue("server-port=${server.port}" in properties, properties)
        assertEquals(listOf(server.id), services.hosting.local.servers.value.map { it.id })
    }

    @Test
    fun `a local server starts, answers its console and the status ping, and stops`() = runBlocking {
        val server = createServer()
        val local = services.hosting.local
        val rt = local.start(server.id)
        withTimeout(TIMEOUT) {
            val online = rt.state.first { it is ServerRunState.Online || !it.isActive }
            assertIs<ServerRunState.Online>(online, console(server))
            local.sendCommand(server.id, "list")
            until { console(server).contains("There are 0 of a max of 5 players online") }
            val status = ServerListPing.ping(ServerAddress("127.0.0.1", server.port, true), 5_000)
            assertEquals("Stand-in SMP", status.motdPlain)
            local.stop(server.id)
            assertEquals(ServerRunState.Stopped, rt.state.first { !it.isActive })
        }
        assertTrue("> list" in console(server), console(server))
    }

    @Test
    fun `the EULA is accepted only by the user`() = runBlocking {
        started = true
        val local = services.hosting.local
        val software = services.hosting.mcjars.types().first { it.id == "PAPER" }
        val version = services.hosting.mcjars.versions(software.id).first()
        assertFailsWith<EulaNotAcceptedException> { local.create(newServer(software, version, eula = false)) }
        assertTrue(local.servers.value.isEmpty())
        val serversDir = services.paths.root.resolve("servers")
        assertFalse(Files.exists(serversDir) && Files.list(serversDir).use { it.findAny().isPresent }, "nothing written")

        // A server whose eula.txt was reset does not start.
        val server = createServer()
        Files.writeString(local.serverDir(server.id).resolve("eula.txt"), "eula=false\n")
        val state = withTimeout(TIMEOUT) { local.start(server.id).state.first { !it.isActive } }
        assertIs<ServerRunState.Failed>(state)
        assertFalse(console(server).contains("Starting minecraft server"), console(server))
    }

    @Test
    fun `a sleeping server answers pings as asleep and wakes when a player joins`() = runBlocking {
        val server = createServer()
        val local = services.hosting.local
        val rt = local.start(server.id)
        withTimeout(TIMEOUT) {
            assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || !it.isActive }, console(server))
            local.sleep(server.id)
            assertEquals(ServerRunState.Sleeping, rt.state.first { !it.isActive })
            delay(500)
            assertEquals(ServerRunState.Sleeping, rt.state.value, console(server))
            val status = ServerListPing.ping(ServerAddress("127.0.0.1", server.port, true), 5_000)
            assertEquals("Sleeping", status.versionName)
            assertTrue(status.motdPlain.startsWith("Stand-in SMP"), status.motdPlain)

            // A player logging in wakes it.
            Socket("127.0.0.1", server.port).use { player ->
                player.getOutputStream().write(McPackets.handshake(767, "127.0.0.1", server.port, nextState = 2))
                player.getInputStream().read()
            }
            assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || it is ServerRunState.Failed || it is ServerRunState.Crashed }, console(server))
            local.stop(server.id)
            assertEquals(ServerRunState.Stopped, rt.state.first { !it.isActive })
        }
    }

    @Test
    fun `plugins are found on Hangar, resolved with their hash, and toggled or removed only while the server is stopped`() = runBlocking {
        val hangar = Hangar.of(stubs)
        hangar.publish("standin-essentials", "StandIn Essentials", downloads = 500)
        hangar.release("standin-essentials", "1.0.0", listOf(Mirror.VERSION))
        val newest = hangar.release("standin-essentials", "1.1.0", listOf(Mirror.VERSION))
        hangar.publish("other-plugin", "Other Plugin").also { hangar.release(it.slug, "2.0", listOf("1.8.9")) }
        val server = createServer()
        val plugins = ServerPlugins.of(services)
        val store = plugins.store(PluginSource.HANGAR)

        val hits = store.search("essentials", PluginPlatform.PAPER, Mirror.VERSION, 0)
        assertEquals(listOf("standin-essentials"), hits.map { it.projectId })
        val release = store.latest("standin-essentials", PluginPlatform.PAPER, Mirror.VERSION)!!
        assertEquals("1.1.0", release.versionName)
        assertEquals(newest.fileName, release.fileName)
        assertEquals(listOf(McJars.hex("SHA-256", newest.bytes)), release.checksums.map { it.hex })

        // A release served from anywhere but Hangar's hosts is refused before anything is written.
        val elsewhere = release.copy(url = stubs.url("hangar") + "/" + release.fileName)
        assertFailsWith<UserFacingException> { plugins.install(server.id, elsewhere) }
        val pluginsDir = services.hosting.local.serverDir(server.id).resolve("plugins")
        assertFalse(Files.exists(pluginsDir.resolve(release.fileName)))

        // A jar in plugins/ is read from its plugin.yml, switched off and on by its name, and removed to the trash.
        Files.createDirectories(pluginsDir)
        Files.write(pluginsDir.resolve(newest.fileName), newest.bytes)
        val folder = plugins.local(server.id)
        val installed = plugins.installed(folder).single()
        assertEquals("StandInEssentials" to "1.1.0", installed.name to installed.version)
        plugins.setEnabled(server.id, newest.fileName, false)
        val disabled = plugins.installed(folder).single()
        assertFalse(disabled.enabled)
        plugins.setEnabled(server.id, disabled.fileName, true)
        assertTrue(Files.exists(pluginsDir.resolve(newest.fileName)))

        // Not while it runs.
        val rt = services.hosting.local.start(server.id)
        withTimeout(TIMEOUT) { assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || !it.isActive }) }
        assertFailsWith<ServerRunningException> { plugins.remove(server.id, newest.fileName) }
        services.hosting.local.stop(server.id)
        withTimeout(TIMEOUT) { rt.state.first { !it.isActive } }
        plugins.remove(server.id, newest.fileName)
        assertTrue(plugins.installed(folder).isEmpty())
    }

    @Test
    fun `a shared local server goes online through a custom relay and players reach it at the relay's public port`() = runBlocking {
        TunnelRelay().use { relay ->
            started = true
            services.hosting.settings.update { it.copy(relay = relay.address, relayTls = false) }
            val server = createServer()
            val local = services.hosting.local
            local.setShareOnline(server.id, true)
            val rt = local.start(server.id)
            withTimeout(TIMEOUT) {
                assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || !it.isActive }, console(server))
                val tunnel = assertIs<TunnelState.Online>(rt.tunnel.first { it is TunnelState.Online || it is TunnelState.Failed })
                assertEquals(TunnelRoute.Custom(relay.address), rt.route.value)
                val status = ServerListPing.ping(ServerAddress("127.0.0.1", tunnel.publicPort, true), 5_000)
                assertEquals("Stand-in SMP", status.motdPlain)
                local.stop(server.id)
                rt.state.first { !it.isActive }
            }
            assertEquals(TunnelState.Stopped, rt.tunnel.value)
            assertEquals("Stand-in SMP", relay.hellos.first()["local_name"]?.jsonPrimitive?.content)
        }
    }

    @Test
    fun `sharing finds a server running on this computer and refuses targets that are not local`() = runBlocking {
        StatusResponder().use { responder ->
            responder.status = StatusResponder.Status("Paper 1.21", "LAN party", 2, 10)
            started = true
            val share = services.hosting.share
            share.scan()
            val found = share.state.value.servers.single { it.port == responder.port }
            assertEquals(Triple(ShareKind.JAVA, "LAN party", 2), Triple(found.kind, found.motd, found.players))
            assertEquals("127.0.0.1:${responder.port}", share.probeAddress("127.0.0.1", responder.port).address)
            val closed = ServerSocket(0).use { it.localPort }
            assertFailsWith<ShareException> { share.probeAddress("127.0.0.1", closed) }
            assertFailsWith<ShareException> { share.probeAddress("8.8.8.8", 25565) }
            assertFailsWith<ShareException> { share.probeAddress("127.0.0.1", 70000) }
        }
    }

    @Test
    fun `hosting settings keep a valid relay address across restarts and drop a retired one`() {
        started = true
        val hosting = services.hosting
        for (good in listOf("127.0.0.1:7000", "relay.example.com:7000", "[::1]:7000")) assertEquals(7000, TunnelClient.parseAddress(good).second)
        for (bad in listOf("relay.example.com", "relay.example.com:0", "relay.example.com:70000", ":7000", "[::1]")) {
            assertFailsWith<IllegalArgumentException>(bad) { TunnelClient.parseAddress(bad) }
        }
        hosting.settings.update { it.copy(relay = "127.0.0.1:7000", relayTls = false, stopServersOnQuit = false) }
        val file = services.paths.root.resolve("hosting.json")
        val reread = HostingSettingsRepository(file).current
        assertEquals(Triple("127.0.0.1:7000", false, false), Triple(reread.relay, reread.relayTls, reread.stopServersOnQuit))

        hosting.settings.update { it.copy(relay = "selfhosted.tunnelhost.example:7000") }
        assertEquals("", HostingSettingsRepository(file).current.relay, "a retired relay is cleared on load")
    }

    /** The wizard's choice: Paper at the stand-in's one version, on this JVM's Java (installed as a runtime). */
    private suspend fun createServer(): LocalServer {
        started = true
        installThisJava()
        val software = services.hosting.mcjars.types().first { it.id == "PAPER" }
        assertTrue(software.isGameServer())
        val version = services.hosting.mcjars.versions(software.id).single()
        assertEquals(Runtime.version().feature(), version.javaMajor)
        return services.hosting.local.create(newServer(software, version, eula = true))
    }

    private fun newServer(software: com.allavel.launcher.features.hosting.local.ServerSoftware, version: com.allavel.launcher.features.hosting.local.SoftwareVersion, eula: Boolean) =
        NewLocalServer(
            name = "Stand-in SMP", software = software, version = version, memoryMb = 256, maxPlayers = 5,
            gamemode = "survival", difficulty = "easy", motd = "Stand-in SMP", onlineMode = false, eulaAccepted = eula,
        )

    /** This JVM's Java as the installed runtime the server's Java version names (no runtime download here). */
    private fun installThisJava() {
        val major = Runtime.version().feature()
        val component = McJarsApi.javaComponent(major)
        val dir = services.paths.runtimes.resolve(component)
        if (Files.exists(dir)) return
        Files.createDirectories(dir.resolve("bin"))
        Files.createSymbolicLink(dir.resolve("bin/java"), Paths.get(System.getProperty("java.home"), "bin", "java"))
        services.javaRuntimes.writeMarker(dir, RuntimeMarker("adoptium", component, Runtime.version().toString(), major, "this-jvm"))
    }

    private fun console(server: LocalServer): String =
        services.hosting.local.runtime(server.id).console.lines().joinToString("\n") { it.text }

    private suspend fun until(condition: () -> Boolean) {
        while (!condition()) delay(100)
    }

    private companion object {
        const val TIMEOUT = 60_000L
    }
}
