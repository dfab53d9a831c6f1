/*
 * Integration tests that drive the launcher's hosting service end to end against local network
 * services started through Stubs: server jars, Java, plugin stores, relays, friends and webhooks.
 * Each test builds an AppServices rooted in a fresh temporary directory, makes a Paper server
 * through createServer, and usually starts it, waits on its runtime state flows, acts on it and
 * stops it, all inside withTimeout so a hang fails the test. Tests that need a signed-in account
 * run a separate SocialLauncher instead. cleanUp kills any server process and closes the services
 * only when the started flag shows they were built, then closes the stubs.
 */
package com.allavel.launcher

import com.allavel.launcher.core.AppServices
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.friends.FriendsService
import com.allavel.launcher.features.friends.friends
import com.allavel.launcher.features.hosting.extras.ExtrasStrings
import com.allavel.launcher.features.hosting.extras.ServerExtras
import com.allavel.launcher.features.hosting.local.friendPlayers
import com.allavel.launcher.features.hosting.local.LocalRelayVoiceUpdate
import com.allavel.launcher.features.hosting.local.PlayerListKind
import com.allavel.launcher.features.hosting.local.PlayerLists
import com.allavel.launcher.features.hosting.local.PropertiesDocument
import com.allavel.launcher.features.hosting.local.WebhookEvents
import com.allavel.launcher.features.hosting.local.setRelayCrossplay
import com.allavel.launcher.features.hosting.local.syncFriendsWhitelist
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.stubs.DiscordWebhooks
import com.allavel.stubs.GeyserMc
import com.allavel.stubs.ModrinthApi
import com.allavel.stubs.MojangPlayers
import com.allavel.stubs.Relay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.features.hosting.HostingSettingsRepository
import com.allavel.launcher.features.hosting.TunnelRoute
import com.allavel.launcher.features.hosting.relay.RelayCommunity
import com.allavel.launcher.features.hosting.relay.RelayRules
import com.allavel.launcher.features.hosting.tunnel.TunnelState
import com.allavel.launcher.features.hosting.local.EulaNotAcceptedException
import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.features.hosting.local.NewLocalServer
import com.allavel.launcher.features.hosting.local.ServerRunState
import com.allavel.launcher.features.hosting.local.ServerSchedule
import com.allavel.launcher.features.hosting.local.loadSettingsIcon
import com.allavel.launcher.features.hosting.local.runAutomation
import com.allavel.launcher.features.FeatureRegistry
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.shell.Navigator
import com.allavel.launcher.ui.shell.ShellController
import com.allavel.launcher.ui.shell.WindowSizeClass
import java.time.LocalTime
import com.allavel.launcher.features.hosting.mods.ServerRunningException
import com.allavel.launcher.features.hosting.plugins.PluginPlatform
import com.allavel.launcher.features.hosting.plugins.PluginSource
import com.allavel.launcher.features.hosting.plugins.ServerPlugins
import com.allavel.launcher.features.hosting.share.Choice
import com.allavel.launcher.features.hosting.share.ShareError
import com.allavel.launcher.features.hosting.share.ShareException
import com.allavel.launcher.features.hosting.share.ShareStatus
import com.allavel.launcher.features.hosting.share.ShareStrings
import com.allavel.launcher.features.hosting.share.ShareUiState
import com.allavel.launcher.features.hosting.share.shareChoice
import com.allavel.launcher.features.hosting.share.ShareKind
import com.allavel.launcher.features.hosting.tunnel.TunnelClient
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.protocol.McPackets
import com.allavel.launcher.features.servers.protocol.ServerListPing
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.stubs.Hangar
import com.allavel.stubs.McJars
import com.allavel.stubs.Mirror
import com.allavel.stubs.Stubs
import com.allavel.stubs.TunnelRelay
import com.allavel.stubs.gameserver.StatusResponder
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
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
    /**
     * JUnit injects this directory after the instance is constructed, which is why services is
     * built lazily: creating LauncherPaths(root) during construction would read the lateinit
     * before it is set.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Started for every test instance and closed in cleanUp whether or not the test touched the
     * launcher services.
     */
    private val stubs = Stubs.start()
    /**
     * ensureCreated lays out the launcher directories under root before AppServices uses them;
     * nothing is built until a test first reads services.
     */
    private val services by lazy { AppServices(LauncherPaths(root).ensureCreated()) }
    /**
     * Set by any test or helper that reads services, so cleanUp only closes an AppServices that
     * exists; reading services there unconditionally would build one just to close it.
     */
    private var started = false

    @AfterTest
    fun cleanUp() {
        if (started) {
            // Each known server's process is killed before the services close, so no server JVM
            // outlives the test; the null-safe call skips servers that were never started.
            services.hosting.local.servers.value.forEach { services.hosting.local.runtime(it.id).process?.destroyForcibly() }
            services.close()
        }
        // The stubs close last because the launcher's clients may still be talking to them while
        // the services shut down.
        stubs.close()
    }

    @Test
    fun `a local server is created from the chosen software and version`() = runBlocking {
        // createServer downloads the jar, writes eula.txt and server.properties and registers the
        // server, so the checks below only read what creation left on disk.
        val server = createServer()
        val dir = services.hosting.local.serverDir(server.id)
        // The jar on disk must be byte-for-byte the one MCJars lists for Mirror.VERSION, showing
        // the file was fetched rather than built locally.
        assertContentEquals(McJars.of(stubs).jars.getValue(Mirror.VERSION), Files.readAllBytes(dir.resolve("server.jar")))
        assertEquals("server.jar", server.launch.jar)
        assertEquals(Mirror.VERSION, server.minecraftVersion)
        // eula=true is written only because newServer passes eula = true; the next test covers the
        // refused case.
        assertTrue(Files.readAllLines(dir.resolve("eula.txt")).contains("eula=true"))
        val properties = Files.readString(dir.resolve("server.properties"))
        // The properties text is the failure message, so a wrong port shows the whole file.
        assertTrue("server-port=${server.port}" in properties, properties)
        // The servers flow holds exactly the new server and nothing left over from another test.
        assertEquals(listOf(server.id), services.hosting.local.servers.value.map { it.id })
    }

    @Test
    fun `a local server starts on the Java it installs, answers its console and the status ping, and stops`() = runBlocking {
        val server = createServer()
        val local = services.hosting.local
        // start returns the runtime whose state and console the rest of the test observes.
        val rt = local.start(server.id)
        withTimeout(TIMEOUT) {
            // The wait ends on Online or on any inactive state, so a crash ends it at once instead
            // of running to the timeout; the console is the failure message.
            val online = rt.state.first { it is ServerRunState.Online || !it.isActive }
            assertIs<ServerRunState.Online>(online, console(server))
            local.sendCommand(server.id, "list")
            // The maximum of 5 comes from maxPlayers = 5 in newServer; waiting on the console
            // shows the command actually reached the process.
            until { console(server).contains("There are 0 of a max of 5 players online") }
            // While it runs, the whitelist and ops change through its console, which keeps their files.
            local.addToList(server.id, PlayerListKind.WHITELIST, "Steve", null)
            // The whitelist is added first and the ops second, so once the op message appears the
            // earlier whitelist command has also been handled.
            local.addToList(server.id, PlayerListKind.OPS, "Steve", null)
            until { console(server).contains("Made Steve a server operator") }
            for (kind in listOf(PlayerListKind.WHITELIST, PlayerListKind.OPS)) {
                // With onlineMode false the expected uuid is the offline one derived from the
                // name, and each list must hold exactly that one entry.
                assertEquals(listOf("Steve" to PlayerLists.offlineUuid("Steve").toString()), local.playerList(server.id, kind).map { it.name to it.uuid })
            }
            // The status ping goes straight to the server's own port, without any tunnel, and the
            // motd comes from newServer.
            val status = ServerListPing.ping(ServerAddress("127.0.0.1", server.port, true), 5_000)
            assertEquals("Stand-in SMP", status.motdPlain)
            local.stop(server.id)
            // After a requested stop, the first inactive state must be Stopped and not Failed or
            // Crashed.
            assertEquals(ServerRunState.Stopped, rt.state.first { !it.isActive })
        }
        // The console log echoes each sent command with a "> " prefix.
        assertTrue("> list" in console(server), console(server))
    }

    @Test
    fun `the EULA is accepted only by the user`() = runBlocking {
        // Set by hand because services is read before createServer would set it.
        started = true
        val local = services.hosting.local
        val software = services.hosting.mcjars.types().first { it.id == "PAPER" }
        val version = services.hosting.mcjars.versions(software.id).first()
        // Creating a server without the EULA accepted throws before anything is registered.
        assertFailsWith<EulaNotAcceptedException> { local.create(newServer(software, version, eula = false)) }
        assertTrue(local.servers.value.isEmpty())
        val serversDir = services.paths.root.resolve("servers")
        // The servers directory may be absent or empty, and either passes; the directory stream is
        // closed through use.
        assertFalse(Files.exists(serversDir) && Files.list(serversDir).use { it.findAny().isPresent }, "nothing written")

        // A server whose eula.txt was reset does not start.
        val server = createServer()
        // eula.txt is overwritten after a successful creation, so the refusal below comes from
        // reading the file at start time.
        Files.writeString(local.serverDir(server.id).resolve("eula.txt"), "eula=false\n")
        // The first inactive state is expected to be Failed.
        val state = withTimeout(TIMEOUT) { local.start(server.id).state.first { !it.isActive } }
        assertIs<ServerRunState.Failed>(state)
        // The console never reached the startup line, so the check happens before the server
        // boots.
        assertFalse(console(server).contains("Starting minecraft server"), console(server))
    }

    @Test
    fun `a sleeping server answers pings as asleep and wakes when a player joins`() = runBlocking {
        val server = createServer()
        val local = services.hosting.local
        val rt = local.start(server.id)
        withTimeout(TIMEOUT) {
            assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || !it.isActive }, console(server))
            // sleep takes the running server down while the port keeps answering.
            local.sleep(server.id)
            // Sleeping is returned by the first inactive-state wait, so it counts as an inactive
            // state.
            assertEquals(ServerRunState.Sleeping, rt.state.first { !it.isActive })
            delay(500)
            // Half a second later it must still be Sleeping, showing nothing woke it on its own.
            assertEquals(ServerRunState.Sleeping, rt.state.value, console(server))
            val status = ServerListPing.ping(ServerAddress("127.0.0.1", server.port, true), 5_000)
            // While asleep, the ping answer reports "Sleeping" as its version name and keeps the
            // server's motd at the start of the description.
            assertEquals("Sleeping", status.versionName)
            assertTrue(status.motdPlain.startsWith("Stand-in SMP"), status.motdPlain)

            // A player logging in wakes it.
            Socket("127.0.0.1", server.port).use { player ->
                player.getOutputStream().write(McPackets.handshake(767, "127.0.0.1", server.port, nextState = 2))
                // The handshake asks for the login state (nextState = 2) rather than status; read
                // blocks until the sleeping listener answers or closes, so the wake has been
                // triggered before the socket closes.
                player.getInputStream().read()
            }
            // The wait cannot use !isActive as elsewhere, because the current Sleeping state is
            // already inactive and would match at once; it waits for Online or a failure instead.
            assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || it is ServerRunState.Failed || it is ServerRunState.Crashed }, console(server))
            local.stop(server.id)
            assertEquals(ServerRunState.Stopped, rt.state.first { !it.isActive })
        }
    }

    @Test
    fun `plugins are found on Hangar, resolved with their hash, and toggled or removed only while the server is stopped`() = runBlocking {
        val hangar = Hangar.of(stubs)
        // Two releases of the same project are published so that latest must pick the newer one.
        hangar.publish("standin-essentials", "StandIn Essentials", downloads = 500)
        hangar.release("standin-essentials", "1.0.0", listOf(Mirror.VERSION))
        val newest = hangar.release("standin-essentials", "1.1.0", listOf(Mirror.VERSION))
        // This project's only release targets 1.8.9, so it must not show up in the results for
        // Mirror.VERSION.
        hangar.publish("other-plugin", "Other Plugin").also { hangar.release(it.slug, "2.0", listOf("1.8.9")) }
        val server = createServer()
        val plugins = ServerPlugins.of(services)
        val store = plugins.store(PluginSource.HANGAR)

        // The search is filtered by platform and game version; the last argument is 0.
        val hits = store.search("essentials", PluginPlatform.PAPER, Mirror.VERSION, 0)
        assertEquals(listOf("standin-essentials"), hits.map { it.projectId })
        // latest chooses 1.1.0 over 1.0.0, and the not-null assertion fails the test if nothing
        // matches.
        val release = store.latest("standin-essentials", PluginPlatform.PAPER, Mirror.VERSION)!!
        assertEquals("1.1.0", release.versionName)
        assertEquals(newest.fileName, release.fileName)
        // The release carries exactly one checksum, the SHA-256 hex of the published bytes.
        assertEquals(listOf(McJars.hex("SHA-256", newest.bytes)), release.checksums.map { it.hex })

        // A release served from anywhere but Hangar's hosts is refused before anything is written.
        val elsewhere = release.copy(url = stubs.url("hangar") + "/" + release.fileName)
        assertFailsWith<UserFacingException> { plugins.install(server.id, elsewhere) }
        val pluginsDir = services.hosting.local.serverDir(server.id).resolve("plugins")
        // The refused install leaves no file in the plugins folder.
        assertFalse(Files.exists(pluginsDir.resolve(release.fileName)))

        // Installed from Hangar's CDN (the stand-in behind allavel.hangarCdn.baseUrl), checked against its hash; then read
        // from its plugin.yml, switched off and on by its name, and removed to the trash.
        assertContentEquals(newest.bytes, Files.readAllBytes(plugins.install(server.id, release)))
        val folder = plugins.local(server.id)
        val installed = plugins.installed(folder).single()
        // The name and version come from the jar's plugin.yml, while origin records the Hangar
        // release it came from.
        assertEquals(Triple("StandInEssentials", "1.1.0", "1.1.0"), Triple(installed.name, installed.version, installed.origin?.versionName))
        plugins.setEnabled(server.id, newest.fileName, false)
        // installed is read again after disabling, because the entry it returns may differ from
        // the first read.
        val disabled = plugins.installed(folder).single()
        assertFalse(disabled.enabled)
        // Re-enabling uses the fileName of the disabled entry, not the original name, since that
        // is the entry now on disk.
        plugins.setEnabled(server.id, disabled.fileName, true)
        // Once enabled again, the jar is back under its original file name.
        assertTrue(Files.exists(pluginsDir.resolve(newest.fileName)))

        // Not while it runs.
        val rt = services.hosting.local.start(server.id)
        // The server must be fully Online before the refusal is checked.
        withTimeout(TIMEOUT) { assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || !it.isActive }) }
        // Removing a plugin while the server runs throws ServerRunningException and changes
        // nothing.
        assertFailsWith<ServerRunningException> { plugins.remove(server.id, newest.fileName) }
        services.hosting.local.stop(server.id)
        // The wait for an inactive state makes sure the process has exited before the removal
        // below.
        withTimeout(TIMEOUT) { rt.state.first { !it.isActive } }
        plugins.remove(server.id, newest.fileName)
        // After removal no installed plugin is listed in the folder.
        assertTrue(plugins.installed(folder).isEmpty())
    }

    @Test
    fun `a shared local server goes online through a custom relay and players reach it at the relay's public port`() = runBlocking {
        // A one-second heartbeat makes the four-second delay below span more than three heartbeat
        // intervals.
        TunnelRelay(heartbeatSeconds = 1).use { relay ->
            started = true
            // Points hosting at the test relay over plain TCP, since that relay does not use TLS.
            services.hosting.settings.update { it.copy(relay = relay.address, relayTls = false) }
            val server = createServer()
            val local = services.hosting.local
            // createServer turns sharing off, so sharing is switched on again before start.
            local.setShareOnline(server.id, true)
            val rt = local.start(server.id)
            withTimeout(TIMEOUT) {
                assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || !it.isActive }, console(server))
                // The wait ends on Online or Failed, and assertIs fails the test on Failed; the
                // Online value carries the relay's public port.
                val tunnel = assertIs<TunnelState.Online>(rt.tunnel.first { it is TunnelState.Online || it is TunnelState.Failed })
                // With a relay address in the settings, the route is the custom relay at that
                // address.
                assertEquals(TunnelRoute.Custom(relay.address), rt.route.value)
                // Pinging the relay's public port reaches the server through the tunnel.
                val status = ServerListPing.ping(ServerAddress("127.0.0.1", tunnel.publicPort, true), 5_000)
                assertEquals("Stand-in SMP", status.motdPlain)
                // Past three heartbeat intervals the tunnel is still the first one: the relay's pings were answered.
                delay(4_000)
                // A single hello means the tunnel never reconnected during the delay.
                assertEquals(1, relay.hellos.size)
                // lastPong above zero shows the relay saw answers to its pings, and the launcher
                // still reports the tunnel Online.
                assertTrue(relay.tunnels.values.single().lastPong > 0 && rt.tunnel.value is TunnelState.Online)
                local.stop(server.id)
                rt.state.first { !it.isActive }
            }
            // Stopping the server also closes its tunnel.
            assertEquals(TunnelState.Stopped, rt.tunnel.value)
            // The hello sent to the relay carries the server's name under local_name.
            assertEquals("Stand-in SMP", relay.hellos.first()["local_name"]?.jsonPrimitive?.content)
        }
    }

    /** P8-09 (relay insights): a blocking rule given as a range refuses, at the tunnel, the players whose address is inside it. */
    @Test
    fun `a relay blocking rule given as a range refuses players connecting from inside it`() = runBlocking {
        TunnelRelay().use { relay ->
            started = true
            // The relay-insights beta feature is switched on before the blocking rule is set.
            services.settings.update { it.copy(betaFeatures = it.betaFeatures + BetaFeature.RELAY_INSIGHTS.id) }
            services.hosting.settings.update { it.copy(relay = relay.address, relayTls = false) }
            val server = createServer()
            val local = services.hosting.local
            local.setRelayRules(server.id, RelayRules(blockedIps = listOf("127.0.0.0/8")))
            local.setShareOnline(server.id, true)
            val rt = local.start(server.id)
            withTimeout(TIMEOUT) {
                assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || !it.isActive }, console(server))
                val tunnel = assertIs<TunnelState.Online>(rt.tunnel.first { it is TunnelState.Online || it is TunnelState.Failed })
                // The ping through the tunnel fails because the connection is refused.
                assertFails { ServerListPing.ping(ServerAddress("127.0.0.1", tunnel.publicPort, true), 5_000) }
                // The test waits for the first non-empty event list, and it must hold exactly one
                // event.
                val event = services.hosting.insights.events(server.id).first { it.isNotEmpty() }.single()
                // The event records the refused address and marks it as blocked.
                assertEquals("127.0.0.1" to true, event.ip to event.blocked)
                local.stop(server.id)
                rt.state.first { !it.isActive }
            }
        }
    }

    /**
     * P8-09 and P8-03 on the signed-in Allavel relay: a blocking range pushed to the relay is refused there (no local
     * insights rules here), a player from elsewhere gets in, and the listing saved for the tunnel is read back and shows
     * in the community directory at the tunnel's address.
     */
    @Test
    fun `on the Allavel relay a pushed blocking range refuses players and a saved listing shows in the directory`(): Unit = runBlocking {
        TunnelRelay().use { node ->
            Relay.of(stubs).serve(node)
            // A signed-in launcher in its own subdirectory of root, closed by use; the test's own
            // services are never built here.
            SocialLauncher(root.resolve("host"), stubs, "host@example.test").use { host ->
                val hosting = host.services.hosting
                // Passing host.services means createServer does not set started, since this
                // launcher closes itself.
                val server = createServer(host.services)
                hosting.local.setShareOnline(server.id, true)
                val rt = hosting.local.start(server.id)
                withTimeout(TIMEOUT) {
                    assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || !it.isActive })
                    val tunnel = assertIs<TunnelState.Online>(rt.tunnel.first { it is TunnelState.Online || it is TunnelState.Failed })
                    hosting.local.setRelayRules(server.id, RelayRules(blockedIps = listOf("127.0.0.4/30")))
                    // syncRelayRules pushes the saved rules to the relay and returns true when it
                    // succeeds.
                    assertTrue(hosting.syncRelayRules(hosting.local.get(server.id)!!))
                    Socket().use { player ->
                        player.soTimeout = 5_000
                        player.bind(InetSocketAddress("127.0.0.5", 0))
                        player.connect(InetSocketAddress("127.0.0.1", tunnel.publicPort))
                        // A read of -1 means the relay closed the connection without sending a
                        // byte.
                        assertEquals(-1, player.getInputStream().read())
                    }
                    assertEquals("Stand-in SMP", ServerListPing.ping(ServerAddress("127.0.0.1", tunnel.publicPort, true), 5_000).motdPlain)

                    val tunnelId = hosting.relayTunnelId(server.id)!!
                    // The current listing is read and changed only in listed, title and tags, so
                    // the other fields round-trip unchanged.
                    val listing = hosting.community().listing(tunnelId).copy(listed = true, title = "Host's SMP", tags = listOf("smp"))
                    hosting.community().setListing(tunnelId, listing)
                    // Reading the listing back returns exactly what was saved.
                    assertEquals(listing, hosting.community().listing(tunnelId))
                    // The directory is read through a separate RelayCommunity whose second
                    // argument is null, filtered by the "smp" tag, and must return one entry.
                    val entry = RelayCommunity(host.services.http, null).directory(tag = "smp").single()
                    // The directory advertises the tunnel's public address on the relay host,
                    // paired with the saved title.
                    assertEquals("Host's SMP" to "127.0.0.1:${tunnel.publicPort}", entry.title to entry.address)
                    hosting.local.stop(server.id)
                    rt.state.first { !it.isActive }
                }
            }
        }
    }

    @Test
    fun `sharing finds a server running on this computer and refuses targets that are not local`() = runBlocking {
        StatusResponder().use { responder ->
            responder.status = StatusResponder.Status("Paper 1.21", "LAN party", 2, 10)
            started = true
            val share = services.hosting.share
            // scan updates share.state with the servers it finds on this computer.
            share.scan()
            // Other servers may be listening, so only the one on the responder's port is picked
            // out.
            val found = share.state.value.servers.single { it.port == responder.port }
            assertEquals(Triple(ShareKind.JAVA, "LAN party", 2), Triple(found.kind, found.motd, found.players))
            // probeAddress returns the host and port joined as host:port.
            assertEquals("127.0.0.1:${responder.port}", share.probeAddress("127.0.0.1", responder.port).address)
            // The socket is bound to a free port and closed right away, leaving a port with
            // nothing listening on it.
            val closed = ServerSocket(0).use { it.localPort }
            assertFailsWith<ShareException> { share.probeAddress("127.0.0.1", closed) }
            // An address that is not on this computer is refused even on the default game port.
            assertFailsWith<ShareException> { share.probeAddress("8.8.8.8", 25565) }
            // 70000 lies outside the TCP port range of 0 to 65535.
            assertFailsWith<ShareException> { share.probeAddress("127.0.0.1", 70000) }
        }
    }

    @Test
    fun `hosting settings keep a valid relay address across restarts and drop a retired one`() {
        // No server is created here, so started is set directly before services is read.
        started = true
        val hosting = services.hosting
        // Each form parses to port 7000: a plain IPv4 address, a host name, and a bracketed IPv6
        // literal.
        for (good in listOf("127.0.0.1:7000", "relay.example.com:7000", "[::1]:7000")) assertEquals(7000, TunnelClient.parseAddress(good).second)
        // Each of these is refused: a missing port, port 0, a port above 65535, an empty host, and
        // a bracketed IPv6 literal without a port.
        for (bad in listOf("relay.example.com", "relay.example.com:0", "relay.example.com:70000", ":7000", "[::1]")) {
            assertFailsWith<IllegalArgumentException>(bad) { TunnelClient.parseAddress(bad) }
        }
        hosting.settings.update { it.copy(relay = "127.0.0.1:7000", relayTls = false, stopServersOnQuit = false) }
        val file = services.paths.root.resolve("hosting.json")
        // A new repository on the same file shows that the settings were written to disk, not only
        // held in memory.
        val reread = HostingSettingsRepository(file).current
        assertEquals(Triple("127.0.0.1:7000", false, false), Triple(reread.relay, reread.relayTls, reread.stopServersOnQuit))

        hosting.settings.update { it.copy(relay = "selfhosted.tunnelhost.example:7000") }
        // The saved value stays in the file, but loading it resets the relay to the empty string.
        assertEquals("", HostingSettingsRepository(file).current.relay, "a retired relay is cleared on load")
    }

    /** P8-13: a share from the Share page rides the custom relay saved in the hosting settings, not Allavel Relay. */
    @Test
    fun `a server shared from the Share page goes online through the custom relay of the hosting settings`() = runBlocking {
        TunnelRelay().use { relay ->
            StatusResponder().use { responder ->
                responder.status = StatusResponder.Status("Paper 1.21", "LAN party", 2, 10)
                started = true
                // Points hosting at the test relay over plain TCP, before the share is made.
                services.hosting.settings.update { it.copy(relay = relay.address, relayTls = false) }
                val share = services.hosting.share
                // The share names the responder's local address and port, with "LAN party" as its
                // title and null for the last argument.
                share.share(ShareKind.JAVA, "127.0.0.1", responder.port, "LAN party", null)
                // The wait ends once any share is ONLINE, and there must be exactly one share.
                val view = withTimeout(TIMEOUT) { share.state.first { s -> s.shares.any { it.status == ShareStatus.ONLINE } } }.shares.single()
                // The public port is the text after the last colon of the share's address.
                val port = view.address!!.substringAfterLast(':').toInt()
                assertEquals("LAN party", ServerListPing.ping(ServerAddress("127.0.0.1", port, true), 5_000).motdPlain)
                // One hello on the custom relay shows the share used it and not the default relay.
                assertEquals(1, relay.hellos.size)
            }
        }
    }

    /** P8-06: a new server has no icon file; its Settings tab gets no icon instead of an error. */
    @Test
    fun `a server without an icon loads no settings icon`() = runBlocking {
        started = true
        // A full FeatureContext is built from the real services, because loadSettingsIcon takes
        // one.
        val context = FeatureContext(services, Navigator(FeatureRegistry.features(services)), ShellController(services, services.scope), WindowSizeClass.EXPANDED)
        // With null for the server argument, the loader returns null instead of throwing.
        assertEquals(null, loadSettingsIcon(context, null))
    }

    /** P8-06: memory saved out of 512–65536 MB (Automation › Memory) is kept within it, so a start never gets -Xmx0M. */
    @Test
    fun `a server's memory saved out of range is kept within it`() = runBlocking {
        val server = createServer()
        val local = services.hosting.local
        // 0 is raised to the lower bound of 512 MB.
        local.setMemory(server.id, 0)
        assertEquals(512, local.get(server.id)?.memoryMb)
        // 100000 is lowered to the upper bound of 65536 MB.
        local.setMemory(server.id, 100_000)
        assertEquals(65536, local.get(server.id)?.memoryMb)
    }

    /** P8-08: a daily restart time passed since the last check (the server online long enough) restarts the server. */
    @Test
    fun `a daily restart whose time has come restarts the server`() = runBlocking {
        // The server-advanced beta feature is switched on before the schedule is saved.
        services.settings.update { it.copy(betaFeatures = it.betaFeatures + BetaFeature.SERVER_ADVANCED.id) }
        val server = createServer()
        val local = services.hosting.local
        // A restart time two minutes in the past lies between the last check given below and now.
        val due = LocalTime.now().minusMinutes(2)
        // The time is saved as zero-padded HH:mm, for example 09:05.
        local.setSchedule(server.id, ServerSchedule(restartEnabled = true, restartTime = "%02d:%02d".format(due.hour, due.minute)))
        val rt = local.start(server.id)
        withTimeout(TIMEOUT) {
            assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || !it.isActive }, console(server))
            // The last check is given as 14 minutes ago, so the window from then to now contains
            // the due time from two minutes ago.
            local.runAutomation(this, System.currentTimeMillis() - 14 * 60_000L, rt, server.id)
            // The restart first takes the server out of Online.
            rt.state.first { it !is ServerRunState.Online }
            // Stopped comes first: the restart starts the server again after it (the timeout fails a restart that never comes).
            rt.state.first { it is ServerRunState.Online }
            local.stop(server.id)
            rt.state.first { !it.isActive }
        }
        // The restart is logged to the server console with this text.
        assertTrue("Scheduled restart" in console(server), console(server))
    }

    /**
     * P8-09 (anonymous relay): signed out, a shared local server registers this device's Ed25519 key with the relay,
     * gets a signed tunnel grant and is reachable on the node it names; when the relay has forgotten the device, the
     * next start registers it again and still goes online.
     */
    @Test
    fun `a local server shared signed out goes online through the anonymous relay with this device's key`(): Unit = runBlocking {
        TunnelRelay().use { node ->
            val relay = Relay.of(stubs)
            // The relay names this node in the grants it issues.
            relay.node = node.address
            val server = createServer()
            val local = services.hosting.local
            local.setShareOnline(server.id, true)
            // Each call starts the server, checks the anonymous route and a ping through the
            // tunnel, then stops it; it runs twice to cover re-registration.
            suspend fun online() = withTimeout(TIMEOUT) {
                val rt = local.start(server.id)
                assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || !it.isActive }, console(server))
                val tunnel = assertIs<TunnelState.Online>(rt.tunnel.first { it is TunnelState.Online || it is TunnelState.Failed })
                // The cast fails the test if the route is not the default relay; anonymous is true
                // because no account is signed in.
                assertEquals(true, (rt.route.value as TunnelRoute.AllavelRelay).anonymous)
                assertEquals("Stand-in SMP", ServerListPing.ping(ServerAddress("127.0.0.1", tunnel.publicPort, true), 5_000).motdPlain)
                local.stop(server.id)
                rt.state.first { !it.isActive }
            }
            online()
            // Clearing the relay's devices makes it forget the key registered by the first start.
            relay.devices.clear()
            online()
            // Only the second registration remains, under a new device id.
            assertEquals(setOf("dev2"), relay.devices.keys)
            // One grant per start, each issued to the device id registered at that point.
            assertEquals(listOf("dev1", "dev2"), relay.grants.map { it.userId })
            // Every grant token was presented to the node in a hello, so both tunnels used their
            // grants.
            assertTrue(node.hellos.map { it["token"]?.jsonPrimitive?.content }.containsAll(relay.grants.map { it.token }))
        }
    }

    /**
     * P8-10 and P8-09/P8-11 (the signed-in Allavel relay grant): crossplay installs Geyser and Floodgate from GeyserMC
     * and voice installs Simple Voice Chat from Modrinth into the server's plugins, each with a relay share whose tunnel
     * the relay API grants to the signed-in account and which comes online on the node the grant names.
     */
    @Test
    fun `crossplay and voice install their jars and go online through the Allavel relay grant of the signed-in account`(): Unit = runBlocking {
        TunnelRelay().use { node ->
            Relay.of(stubs).node = node.address
            val geyser = GeyserMc.of(stubs)
            // The voice project is published as a plugin under the id ServerExtras uses.
            ModrinthApi.of(stubs).publish(ServerExtras.VOICE_PROJECT, "Simple Voice Chat", type = "plugin")
            // The release supports both paper and fabric loaders for Mirror.VERSION.
            val voiceJar = ModrinthApi.of(stubs).release(ServerExtras.VOICE_PROJECT, "2.5.0", listOf(Mirror.VERSION), listOf("paper", "fabric"))
            SocialLauncher(root.resolve("host"), stubs, "host@example.test").use { host ->
                val hosting = host.services.hosting
                val server = createServer(host.services)
                val dir = hosting.local.serverDir(server.id)
                // Turning crossplay on installs both GeyserMC jars into plugins and writes
                // Geyser's config.
                setRelayCrossplay(hosting, server, true)
                // Constructing the update and then invoking it applies the voice change.
                LocalRelayVoiceUpdate(hosting, server, true)()
                assertTrue("\"voice\"" in Files.readString(dir.resolve("allavel-server.json")), "the first voice on is saved with the server")
                assertContentEquals(geyser.jar("geyser", "spigot"), Files.readAllBytes(dir.resolve("plugins/Geyser-Spigot.jar")))
                assertContentEquals(geyser.jar("floodgate", "spigot"), Files.readAllBytes(dir.resolve("plugins/Floodgate-Spigot.jar")))
                assertContentEquals(voiceJar.bytes, Files.readAllBytes(dir.resolve("plugins/${voiceJar.fileName}")))
                // Crossplay sets a bedrock entry on the server whose local port Geyser must listen
                // on.
                val bedrockPort = hosting.local.get(server.id)!!.bedrock!!.localPort
                val config = Files.readString(dir.resolve("plugins/Geyser-Spigot/config.yml"))
                // Geyser's config carries that same port and uses floodgate authentication.
                assertTrue("port: $bedrockPort" in config && "auth-type: floodgate" in config, config)

                // Polls until both the crossplay and voice shares report online.
                withTimeout(TIMEOUT) { until { hosting.local.get(server.id)!!.let { hosting.extras.crossplay(it).online && hosting.extras.voice(it).online } } }
                val current = hosting.local.get(server.id)!!
                // After the voice share is online, refreshVoiceHost writes its public address into
                // the voice plugin's properties.
                hosting.extras.refreshVoiceHost(current)
                val voice = PropertiesDocument.read(dir.resolve("plugins/voicechat/voicechat-server.properties"))
                // The voice plugin listens on the local voice port and advertises the share's
                // public address as its host.
                assertEquals(current.voice!!.localPort.toString() to hosting.extras.voice(current).address, voice.get("port") to voice.get("voice_host"))
                val grants = Relay.of(stubs).grants
                // Two grants were issued, one each for crossplay and voice, both to the signed-in
                // account.
                assertEquals(listOf(host.id, host.id), grants.map { it.userId })
                assertTrue(node.hellos.map { it["token"]?.jsonPrimitive?.content }.containsAll(grants.map { it.token }))
                // Both grants name the same node.
                assertEquals(setOf(node.address), grants.map { it.node }.toSet())

                // Turned off: the jars are set aside and the share is gone.
                setRelayCrossplay(hosting, current, false)
                // Geyser's jar is renamed with a .disabled suffix rather than deleted.
                assertTrue(Files.exists(dir.resolve("plugins/Geyser-Spigot.jar.disabled")))
                assertFalse(hosting.extras.crossplay(hosting.local.get(server.id)!!).on)
                // Only the voice share is left.
                assertEquals(1, hosting.share.state.value.shares.size)
            }
        }
    }

    /**
     * P8-11 with P8-09's signed-in Allavel relay grant: a server running on this computer, shared from the Share page,
     * goes online on the node the account's grant names and answers pings there; a malformed name is refused, and a
     * name already given to another share is not given twice.
     */
    @Test
    fun `a running server shared from the Share page goes online through the account's relay grant`(): Unit = runBlocking {
        TunnelRelay().use { node ->
            Relay.of(stubs).node = node.address
            StatusResponder().use { responder ->
                responder.status = StatusResponder.Status("Paper 1.21", "LAN party", 2, 10)
                SocialLauncher(root.resolve("host"), stubs, "host@example.test").use { host ->
                    val share = host.services.hosting.share
                    // A read-only State whose value always reads share.state at that moment, as
                    // shareChoice expects.
                    val state = object : State<ShareUiState> { override val value get() = share.state.value }
                    val error = mutableStateOf<ShareError?>(null)
                    // Calls the Share page's choice handler for the responder with the given name,
                    // recording any problem in error.
                    suspend fun pick(name: String) = shareChoice(share, Choice(ShareKind.JAVA, "127.0.0.1", responder.port, "LAN party", "Paper 1.21"),
                        mutableStateOf(name), state, mutableStateOf(null), error, mutableStateOf(true))
                    // The name is refused with the invalid-name text, compared after resolving in
                    // English.
                    pick("Bad Name!")
                    assertEquals(UiText.of(ShareStrings.invalidName).resolve(Language.EN), error.value?.text?.resolve(Language.EN))
                    // The error is reset so the assertion below sees only errors from the next two
                    // picks.
                    error.value = null
                    pick("lan-party")
                    // Picking the same name a second time is not reported as an error.
                    pick("lan-party")
                    assertEquals(null, error.value)
                    // Waits until there are two shares and both are ONLINE.
                    val views = withTimeout(TIMEOUT) { share.state.first { s -> s.shares.size == 2 && s.shares.all { it.status == ShareStatus.ONLINE } } }.shares
                    for (view in views) {
                        val port = view.address!!.substringAfterLast(':').toInt()
                        assertEquals("LAN party", ServerListPing.ping(ServerAddress("127.0.0.1", port, true), 5_000).motdPlain)
                    }
                    val grants = Relay.of(stubs).grants
                    // The first grant carries the requested name; the second asked for none
                    // because the name was already taken.
                    assertEquals(listOf("lan-party", null), grants.map { it.name })
                    assertEquals(listOf(host.id, host.id), grants.map { it.userId })
                }
            }
        }
    }

    /** P8-10: crossplay and voice need Allavel's relay and an account; turning them off needs neither. */
    @Test
    fun `crossplay and voice are refused on a custom relay or signed out, and nothing is installed`(): Unit = runBlocking {
        val server = createServer()
        val hosting = services.hosting
        hosting.settings.update { it.copy(relay = "127.0.0.1:7000", relayTls = false) }
        val custom = assertFailsWith<UserFacingException> { setRelayCrossplay(hosting, server, true) }
        assertEquals(UiText.of(ExtrasStrings.needsAllavelRelay).resolve(Language.EN), custom.message)
        hosting.settings.update { it.copy(relay = "") }
        val signedOut = assertFailsWith<UserFacingException> { LocalRelayVoiceUpdate(hosting, server, true)() }
        assertEquals(UiText.of(ExtrasStrings.needsAccount).resolve(Language.EN), signedOut.message)
        assertFalse(Files.exists(hosting.local.serverDir(server.id).resolve("plugins")))
        setRelayCrossplay(hosting, server, false)
        assertEquals(null to null, hosting.local.get(server.id)!!.let { it.bedrock to it.voice })
    }

    /** P8-12: the friends whitelist dialog's sync puts ticked friends with a shared Minecraft profile on the whitelist and ops. */
    @Test
    fun `friends with a shared Minecraft profile land in the server's whitelist and ops`(): Unit = runBlocking {
        // The Mojang stub now knows a player BenCrafts with a generated uuid.
        val player = MojangPlayers.of(stubs).add("BenCrafts", null)
        SocialLauncher(root.resolve("ana"), stubs, "ana@example.test").use { ana ->
            SocialLauncher(root.resolve("ben"), stubs, "ben@example.test").use { ben ->
                assertTrue(ben.services.friends.updateMe(buildJsonObject { put("mc_uuid", player.uuid) }))
                // befriend links the two accounts, and the returned record carries ben's shared
                // uuid.
                assertEquals(player.uuid, befriend(ben, ana).mcUuid)
                ana.services.settings.update { it.copy(betaFeatures = it.betaFeatures + BetaFeature.FRIENDS_WHITELIST.id) }
                // onlineMode true means the whitelist keeps the Mojang uuid, not one derived
                // offline from the name.
                val server = createServer(ana.services, onlineMode = true)
                val local = ana.services.hosting.local

                // The dialog lists each friend with the Minecraft name of the profile they share, and applies the ticked ones.
                val players = mutableStateOf(friendPlayers(ana.services, FriendsService.of(ana.services)))
                // The dialog shows ben under the Minecraft name of his shared profile.
                assertEquals(listOf(ben.id to "BenCrafts"), players.value.map { it.userId to it.mcName })
                // ben is ticked, and the same map is passed as both tick arguments to
                // syncFriendsWhitelist.
                val ticked = mutableStateMapOf(ben.id to true)
                val busy = mutableStateOf(true)
                var closed = false
                // The callback adds each name to the list kind it is given; the second argument is
                // passed on as null, and the close callback records that the dialog closed.
                syncFriendsWhitelist(players, ticked, ticked, { kind, pairs -> pairs.forEach { (name, _) -> local.addToList(server.id, kind, name, null) } },
                    ana.services, { closed = true }, busy)

                for (kind in listOf(PlayerListKind.WHITELIST, PlayerListKind.OPS)) {
                    // Both lists hold BenCrafts with the uuid in dashed form.
                    assertEquals(listOf("BenCrafts" to PlayerLists.dashed(player.uuid)), local.playerList(server.id, kind).map { it.name to it.uuid }, kind.name)
                }
                // After sync the dialog has closed and busy has been cleared.
                assertTrue(closed && !busy.value)
                // The notice reports one player added.
                eventually { "Added 1 players." in ana.noticeTexts() }
            }
        }
    }

    /** P8-08: a server's Discord webhook gets the test message and the events switched on; other URLs are refused. */
    @Test
    fun `a local server's Discord webhook gets the test message and the chosen events, and only Discord webhook URLs are kept`(): Unit = runBlocking {
        val server = createServer()
        val local = services.hosting.local
        // A token built in code, so the test URLs keep the same form as real webhook URLs.
        val token = "Tk_" + "a".repeat(30)
        // Three URLs are refused: one using plain http, one on another host, and one whose webhook
        // id is 12 instead of 123456789.
        for (bad in listOf("http://discord.com/api/webhooks/123456/$token", "https://example.com/api/webhooks/123456/$token", "https://discord.com/api/webhooks/12/$token")) {
            assertFailsWith<UserFacingException>(bad) { local.setWebhookUrl(server.id, bad) }
        }
        // With no URL saved, hasWebhook is false and the test message is not sent.
        assertFalse(local.hasWebhook(server.id) || local.testWebhook(server.id))
        local.setWebhookUrl(server.id, "https://discord.com/api/webhooks/123456789/$token")
        // The stopped event is switched off, so stopping the server below must send nothing.
        local.setWebhookEvents(server.id, WebhookEvents(stopped = false))
        // The test message is posted to the webhook stub and testWebhook reports success.
        assertTrue(local.testWebhook(server.id))

        val rt = local.start(server.id)
        withTimeout(TIMEOUT) {
            assertIs<ServerRunState.Online>(rt.state.first { it is ServerRunState.Online || !it.isActive }, console(server))
            val hooks = DiscordWebhooks.of(stubs)
            // Waits for the test message and the online message.
            until { hooks.received.size == 2 }
            local.stop(server.id)
            rt.state.first { !it.isActive }
            // A short pause lets any late stop message arrive before the list is checked.
            delay(500)
            // Exactly two messages in order, so no stop message was sent.
            assertEquals(
                listOf("Test from Allavel Launcher: notifications for **Stand-in SMP** work.", "**Stand-in SMP** is online."),
                hooks.received.map { it.content },
            )
            // Every message went to the id and token parsed from the saved URL.
            assertEquals(setOf("123456789" to token), hooks.received.map { it.webhookId to it.token }.toSet())
        }
    }

    /** The wizard's choice: Paper at the stand-in's newest version; its Java is installed from the Java stand-in on start. */
    private suspend fun createServer(launcher: AppServices? = null, onlineMode: Boolean = false): LocalServer {
        // With no launcher given, the test's own services are used and started is set so cleanUp
        // closes them.
        val services = launcher ?: this.services.also { started = true }
        val software = services.hosting.mcjars.types().first { it.id == "PAPER" }
        // The chosen software must be a game server type.
        assertTrue(software.isGameServer())
        val version = services.hosting.mcjars.versions(software.id).first()
        // The version's required Java must match the major version of the JVM running the tests.
        assertEquals(Runtime.version().feature(), version.javaMajor)
        // Kept off the internet unless a test puts it online.
        return services.hosting.local.create(newServer(software, version, eula = true, onlineMode = onlineMode))
            .also { services.hosting.local.setShareOnline(it.id, false) }
    }

    private fun newServer(software: com.allavel.launcher.features.hosting.local.ServerSoftware, version: com.allavel.launcher.features.hosting.local.SoftwareVersion, eula: Boolean, onlineMode: Boolean = false) =
        NewLocalServer(
            name = "Stand-in SMP", software = software, version = version, memoryMb = 256, maxPlayers = 5,
            gamemode = "survival", difficulty = "easy", motd = "Stand-in SMP", onlineMode = onlineMode, eulaAccepted = eula,
        )

    /**
     * The runtime console lines joined with newlines, used as both check text and failure message.
     */
    private fun console(server: LocalServer): String =
        services.hosting.local.runtime(server.id).console.lines().joinToString("\n") { it.text }

    /**
     * Polls every 100 ms with no limit of its own; callers wrap it in withTimeout.
     */
    private suspend fun until(condition: () -> Boolean) {
        while (!condition()) delay(100)
    }

    private companion object {
        /**
         * Sixty seconds for each wait on a server or tunnel state.
         */
        const val TIMEOUT = 60_000L
    }
}
