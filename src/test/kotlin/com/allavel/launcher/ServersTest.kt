/*
 * Exercises the Servers section end to end against local stub servers: browsing and filtering a
 * directory listing, pinging a listed server through a local status responder, planning a join and
 * writing servers.dat, querying the relay community directory, and building server packs. Each
 * test gets its own temporary root and its own set of stubs. AppServices is built lazily on first
 * access, and the started flag records whether it has to be closed. Tests that never call module()
 * set started themselves before touching services, so cleanUp closes whatever they opened.
 */
package com.allavel.launcher

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.hosting.relay.RelayCommunity
import com.allavel.launcher.features.serverpacks.PackOutput
import com.allavel.launcher.features.serverpacks.ServerPackRequest
import com.allavel.launcher.features.serverpacks.ServerPackService
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.PingState
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.SourceFilter
import com.allavel.launcher.features.servers.nbt.ServersDat
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.protocol.ServerListPing
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.AnyServer
import com.allavel.stubs.FabricMetaApi
import com.allavel.stubs.McJars
import com.allavel.stubs.Mirror
import com.allavel.stubs.Relay
import com.allavel.stubs.Stubs
import com.allavel.stubs.gameserver.StatusResponder
import java.io.IOException
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/**
 * P8-01 (browse public servers), P8-02 (server detail & join), P8-03 (community directory) and P8-04 (server pack): the Servers section's
 * browser over the anyserver stand-in, its live ping against a status responder, the join's servers.dat write and
 * a server pack built from the MCJars stand-in, with the services joined as main joins them.
 */
class ServersTest {
    /**
     * JUnit injects a fresh directory per test before the test body runs, which is why services
     * reads it lazily rather than at construction.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Started when the test instance is constructed, so each test gets its own stubs, and cleanUp
     * closes them after every test.
     */
    private val stubs = Stubs.start()
    /**
     * Lazy because root is only assigned after construction; ensureCreated lays out the launcher
     * folders under root before AppServices uses them.
     */
    private val services by lazy { AppServices(LauncherPaths(root).ensureCreated()) }
    /**
     * Closing services unconditionally would force the lazy delegate and build AppServices just to
     * close it, so close is skipped unless a test marked it started.
     */
    private var started = false

    @AfterTest
    fun cleanUp() {
        // Services close before the stubs they may still be talking to.
        if (started) services.close()
        stubs.close()
    }

    /**
     * Sets started before ServersModule.of touches services, so even a failing construction is
     * cleaned up.
     */
    private fun module(): ServersModule {
        started = true
        return ServersModule.of(services)
    }

    @Test
    fun `browsing lists and filters the directory's servers and pings one`() = runBlocking {
        // use closes the responder at the end of the block, after the handshake assertions have
        // read what it recorded.
        StatusResponder().use { responder ->
            responder.status = StatusResponder.Status("Paper 1.21", "Welcome to Sky Isles", 12, 50, listOf("Steve", "Alex"))
            val directory = AnyServer.of(stubs)
            // Only this entry points at the local responder's port and advertises the mirrored
            // version; the other two entries are never pinged.
            directory.add("Sky Isles", "127.0.0.1", responder.port, listOf(Mirror.VERSION), listOf("Skyblock"), players = 12)
            directory.add("Sky Ruins", "ruins.example", tags = listOf("Skyblock"), online = false)
            directory.add("Castle Wars", "castle.example", tags = listOf("PvP"), players = 40)
            val module = module()
            val browser = module.browser
            // The source is fixed before any query, so every later result comes from the AnyServer
            // directory alone.
            browser.selectSource(SourceFilter.ANYSERVER)
            // "sky" matches both Sky Isles and Sky Ruins, but the assertion below expects only the
            // online one, so the default query is taken to exclude offline entries.
            browser.updateQuery { copy(search = "sky") }
            // Query updates are applied asynchronously, so items is read only after the browser
            // reports idle.
            browser.awaitIdle()
            assertEquals(listOf("Sky Isles"), browser.items.map { it.name }, "online servers matching the search")
            browser.updateQuery { copy(search = "", onlineOnly = false) }
            browser.awaitIdle()
            assertEquals(setOf("Sky Isles", "Sky Ruins", "Castle Wars"), browser.items.map { it.name }.toSet())
            // Castle Wars has 40 players against Sky Isles' 12 and none given for Sky Ruins, so a
            // players-descending order puts it first.
            assertEquals("Castle Wars", browser.items.first().name, "sorted by players")

            val listing = browser.items.single { it.name == "Sky Isles" }
            val address = assertIs<ServerAddress>(listing.address)
            // request only starts the ping; the result arrives later in pings.state, which is a
            // map keyed by pings.key(address).
            module.pings.request(address)
            val ping = withTimeout(TIMEOUT) {
                // Waits for the first state in which this key is present and no longer Loading,
                // bounded by TIMEOUT so a stuck ping fails the test instead of hanging.
                module.pings.state.first { it[module.pings.key(address)].let { s -> s != null && s !is PingState.Loading } }
            }[module.pings.key(address)]
            // The state's own text is passed as the message, so an Offline or error state shows
            // why the ping failed.
            val status = assertIs<PingState.Online>(ping, ping.toString()).status
            assertEquals("Welcome to Sky Isles", status.motdPlain)
            assertEquals(12, status.playersOnline)
            assertEquals(listOf("Steve", "Alex"), status.sample)
            // single also asserts that exactly one connection reached the responder, meaning one
            // request produced one ping.
            val handshake = responder.handshakes.single()
            assertEquals("127.0.0.1" to responder.port, handshake.host to handshake.port)
            // The handshake must name the listed host and port and ask for the status state rather
            // than a login.
            assertEquals(1, handshake.nextState, "a status handshake")
        }
    }

    @Test
    fun `joining a listed server picks the compatible instance and adds the server to its servers dat`() = runBlocking {
        // module() is called first so that started is set before services creates any instances.
        val module = module()
        val instance = services.instances.create(NewInstance("Skyblock", Mirror.VERSION))
        // A second instance on another version leaves the plan with a real choice, and the
        // compatible one must win.
        services.instances.create(NewInstance("Other", "1.0-other"))
        val entry = AnyServer.of(stubs).add("Sky Isles", "play.skyisles.example", 25570, listOf(Mirror.VERSION))
        // The entry is fetched back by id from the module's AnyServer client and converted the way
        // the browser converts listings.
        val listing = module.anyServer.server(entry.id).let { com.allavel.launcher.features.servers.ServerListing.fromAnyServer(it) }
        val requirement = assertIs<JoinRequirement.Game>(listing.requirement)
        // The plan compares the requirement against the manifest's known versions and the existing
        // instances; best is the instance it picks.
        val plan = module.join.plan(requirement, module.join.manifestVersions())
        assertEquals(instance.id, plan.best?.id)

        val address = listing.address!!
        assertEquals(ServersDat.AddResult.ADDED, module.join.addToServerList(instance.id, listing.name, address))
        // Adding the same name and address again is detected and reported rather than written
        // twice.
        assertEquals(ServersDat.AddResult.ALREADY_PRESENT, module.join.addToServerList(instance.id, listing.name, address))
        val saved = ServersDat.read(services.instances.gameDir(instance.id).resolve("servers.dat")).servers
        // A single entry is saved, and the host and the non-default port are joined into one ip
        // string.
        assertEquals(listOf("Sky Isles" to "play.skyisles.example:25570"), saved.map { it.name to it.ip })
    }

    @Test
    fun `the community directory lists the relay's listed servers by tag and search, and a server's advertised pack`() = runBlocking {
        // This test builds RelayCommunity straight from services.http rather than going through
        // module(), so it marks services for closing itself.
        started = true
        val relay = Relay.of(stubs)
        relay.list("Sky Isles", "isles.r.relayhost.example", listOf("skyblock", "smp"), packCode = "SKYPACK01", players = 3)
        // listed = false keeps this server out of the directory even though it carries the
        // skyblock tag.
        relay.list("Sky Hidden", "hidden.r.relayhost.example", listOf("skyblock"), listed = false)
        relay.list("Castle", "castle.r.relayhost.example", listOf("pvp"))
        val community = RelayCommunity(services.http, null) // as the Community tab builds it
        // Two servers carry skyblock, but only the listed one is returned.
        assertEquals(listOf("Sky Isles"), community.directory(tag = "skyblock").map { it.title })
        assertEquals(listOf("Castle"), community.directory(query = "cast").map { it.title })
        // The lookup accepts host:port and returns the advertised pack code.
        assertEquals("SKYPACK01", community.lookup("isles.r.relayhost.example:25565")?.packCode)
        assertNull(community.lookup("nowhere.example"))
        // Mixed case, a trailing dot after the host and an explicit port still count as a relay
        // address.
        assertTrue(RelayCommunity.isRelayAddress("Isles.R.relayhost.example.:25565"))
    }

    @Test
    fun `a server pack holds the instance's server jar, configs and start scripts, and no accepted EULA unless asked`() = runBlocking {
        started = true
        // Turns on the SERVER_PACKS beta flag in settings before the pack service is created and
        // used.
        services.settings.update { it.copy(betaFeatures = it.betaFeatures + BetaFeature.SERVER_PACKS.id) }
        val instance = services.instances.create(NewInstance("Pack me", Mirror.VERSION))
        val gameDir = services.instances.gameDir(instance.id)
        Files.createDirectories(gameDir.resolve("config"))
        Files.writeString(gameDir.resolve("config/settings.toml"), "difficulty = 'hard'\n")
        val packs = ServerPackService.of(services)
        // A plain game instance with no mods yields an empty mod plan, matching the empty mods set
        // in the requests below.
        assertTrue(packs.plan(instance).mods.isEmpty())

        val folder = root.resolve("exported-pack")
        val result = packs.build(instance, ServerPackRequest(mods = emptySet(), output = PackOutput.Folder(folder), memoryMb = 1024))
        assertEquals(folder, result.output)
        // The exported server.jar must be byte-for-byte the jar the MCJars stub serves for this
        // version.
        assertContentEquals(McJars.of(stubs).jars.getValue(Mirror.VERSION), Files.readAllBytes(folder.resolve("server.jar")))
        assertEquals("difficulty = 'hard'\n", Files.readString(folder.resolve("config/settings.toml")))
        // The script text is the failure message, so a mismatch shows exactly what was written.
        assertTrue("-jar server.jar" in Files.readString(folder.resolve("start.sh")), Files.readString(folder.resolve("start.sh")))
        assertFalse(Files.exists(folder.resolve("eula.txt")), "the EULA is left to the user")

        val accepted = root.resolve("accepted-pack")
        // The same instance built again with eulaAccepted set; eula.txt must now hold an eula=true
        // line.
        packs.build(instance, ServerPackRequest(mods = emptySet(), output = PackOutput.Folder(accepted), eulaAccepted = true))
        assertTrue(Files.readAllLines(accepted.resolve("eula.txt")).contains("eula=true"))

        // P6-06: a Fabric pack's server pack takes the Fabric build of the pack's own game and loader versions.
        val fabric = services.instances.create(NewInstance("Fabric pack", Mirror.CLIENT_VERSION, LoaderType.FABRIC, FabricMetaApi.LOADERS.last()))
        val built = packs.build(fabric, ServerPackRequest(mods = emptySet(), output = PackOutput.Folder(root.resolve("fabric-pack"))))
        // The build reports FABRIC as its software, the loader version as its project version id,
        // and no loader mismatch.
        assertEquals(Triple("FABRIC", FabricMetaApi.LOADERS.last(), null), Triple(built.software, built.build.projectVersionId, built.loaderMismatch))
        assertContentEquals(McJars.of(stubs).jars.getValue(Mirror.CLIENT_VERSION), Files.readAllBytes(root.resolve("fabric-pack/server.jar")))
    }

    @Test
    fun `a ping fails on a silent or wrong-speaking server and addresses parse as the list writes them`() = runBlocking {
        // Nothing listening: Offline, not a hang or a crash.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertFailsWith<IOException> { ServerListPing.ping(ServerAddress("127.0.0.1", closedPort, true), 2_000) }
        // A server that answers the status request with another packet id.
        ServerSocket(0).use { socket ->
            thread(isDaemon = true) {
                // A daemon thread reads the request, writes a fixed short reply and closes;
                // runCatching absorbs the error that accept throws if the socket is closed first.
                runCatching { socket.accept().use { c -> c.getInputStream().read(ByteArray(64)); c.getOutputStream().write(byteArrayOf(2, 0x05, 0)) } }
            }
            assertFailsWith<IOException> { ServerListPing.ping(ServerAddress("127.0.0.1", socket.localPort, true), 2_000) }
        }
        // A bracketed IPv6 literal parses to the bare address with its port.
        assertEquals(ServerAddress("::1", 25566, true), ServerAddress.parse("[::1]:25566"))
        // The scheme, the trailing slash and the default port are all dropped from the printed
        // form.
        assertEquals("mc.example.com", ServerAddress.parse("minecraft://mc.example.com:25565/").toString())
        // Port 0 is rejected and yields null rather than an address.
        assertNull(ServerAddress.parse("mc.example.com:0"))
        assertNull(ServerAddress.parse("bad host"))
        assertEquals(ServerAddress("mc.example.com", 25570, true), ServerAddress.of("mc.example.com", 25570))
    }

    private companion object {
        /**
         * Milliseconds, the bound used by withTimeout while waiting for the ping state.
         */
        const val TIMEOUT = 30_000L
    }
}
