package com.allavel.launcher

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.DownloadsWhilePlaying
import com.allavel.launcher.core.settings.withBeta
import com.allavel.launcher.features.client.createClient
import com.allavel.launcher.features.library.InstanceNames
import com.allavel.launcher.features.library.LaunchArgs
import com.allavel.launcher.features.library.launchLinks
import com.allavel.launcher.features.perf.GcLog
import com.allavel.launcher.features.perf.PerfStrings
import com.allavel.launcher.features.perf.StartupPhase
import com.allavel.launcher.features.perf.perf
import com.allavel.launcher.features.playtime.PlaytimeService
import com.allavel.launcher.game.client.AllavelClientInstaller
import com.allavel.launcher.game.client.ClientMode
import com.allavel.launcher.game.client.ClientStrings
import com.allavel.launcher.game.launch.GameSession
import com.allavel.launcher.game.launch.LaunchAccount
import com.allavel.launcher.game.launch.LogLevel
import com.allavel.launcher.game.launch.LogSource
import com.allavel.launcher.game.launch.RunState
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.ui.shell.ShellController
import com.allavel.stubs.DiscordIpc
import com.allavel.stubs.FabricMetaApi
import com.allavel.stubs.Mirror
import com.allavel.stubs.ModrinthApi
import com.allavel.stubs.Stubs
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

/**
 * The runtime jobs (P1-03, P4-03 … P4-10) on a running stand-in game: each test makes an instance of the
 * mirror's version through the instance manager and plays it with the services joined as main joins them.
 */
class RuntimeTest {
    @TempDir
    lateinit var root: Path

    private val stubs = Stubs.start()
    private val services by lazy { AppServices(LauncherPaths(root).ensureCreated()) }
    private var started = false

    @AfterTest
    fun cleanUp() {
        if (started) {
            services.launcher.sessions.value.values.forEach(GameSession::kill)
            services.close()
        }
        stubs.close()
        System.clearProperty(LaunchAccount.OFFLINE_TEST_PROPERTY)
    }

    @Test
    fun `a launch given as arguments starts the named instance`() = runBlocking {
        val instance = newInstance("Survival")
        newInstance("Creative")
        // What main does with its own arguments and with those a second start forwards.
        services.launchLinks.dispatchArgs(listOf(LaunchArgs.NAME_FLAG, " survival"), services.deepLinks)
        val request = withTimeout(5_000) { services.launchLinks.launchRequests.first() }
        // As the library's shell effect resolves a launch by name.
        val found = assertIs<InstanceNames.Match.Found>(
            InstanceNames.resolve(services.instances.state.value.instances, (request as LaunchArgs.Request.LaunchByName).name),
        )
        assertEquals(instance.id, found.instanceId)
        // The shell plays it once a Microsoft account is signed in: without one, sign-in opens for this instance.
        val shell = ShellController(services, services.scope)
        shell.play(found.instanceId)
        assertEquals(instance.id, shell.pendingLaunchId)
        assertNull(services.launcher.session(instance.id))
        // By id, as a shortcut starts it, with the test account.
        services.launchLinks.dispatchArgs(listOf(LaunchArgs.FLAG, instance.id), services.deepLinks)
        val byId = withTimeout(5_000) { services.launchLinks.launchRequests.first() }
        val session = services.launcher.launch((byId as LaunchArgs.Request.Launch).instanceId, offlineAccount())
        awaitGame(session)
        assertEquals(setOf(instance.id), services.launcher.running.value)
    }

    @Test
    fun `playtime is recorded when a session ends`() = runBlocking {
        val instance = newInstance("Survival")
        val playtime = PlaytimeService.of(services)
        val session = services.launcher.launch(instance.id, offlineAccount())
        val running = awaitGame(session)
        playtime.tick()
        assertEquals(listOf(true), playtime.sessions.value.sessions.map { it.open })
        until { System.currentTimeMillis() - running.startedAt > 2_100 }
        session.kill()
        val exited = withTimeout(TIMEOUT) { assertIs<RunState.Exited>(session.state.first { !it.isActive }) }
        playtime.tick()
        val recorded = playtime.sessions.value.sessions.single()
        assertFalse(recorded.open)
        assertEquals(instance.id, recorded.instanceId)
        assertEquals(running.startedAt + exited.durationSeconds * 1000, recorded.end)
        assertTrue(exited.durationSeconds >= 2)
        assertEquals(exited.durationSeconds, playtime.stats().today)
        assertEquals(exited.durationSeconds, services.instances.get(instance.id)!!.playtimeSeconds)
        assertTrue(Files.readString(root.resolve("playtime/sessions.json")).contains(instance.id))
    }

    @Test
    fun `Discord shows the running game and the presence is cleared after it`() = runBlocking {
        DiscordIpc.start().use { discord ->
            services.settings.update { it.copy(discordShowIdle = false) }
            val instance = newInstance("Survival")
            services.discord.start()
            val session = services.launcher.launch(instance.id, offlineAccount())
            val running = awaitGame(session)
            val pid = ProcessHandle.current().pid()
            withTimeout(TIMEOUT) { until { discord.activities[pid] != null } }
            val activity = discord.activities.getValue(pid)
            assertEquals(listOf("000000000000000000"), discord.clientIds)
            assertTrue(activity["details"]!!.jsonPrimitive.content.contains(Mirror.VERSION), activity.toString())
            assertEquals("Survival", activity["state"]!!.jsonPrimitive.content)
            assertTrue(activity.toString().contains("\"start\":${running.startedAt / 1000}"))
            session.kill()
            withTimeout(TIMEOUT) { until { discord.activities.isEmpty() && discord.received.lastOrNull()?.opcode == 2 } }
            assertTrue(discord.received.any { it.opcode == 1 && it.json.contains("\"activity\":null") })
        }
    }

    @Test
    fun `the dedicated GPU setting asks Linux for the discrete GPU at launch`() = runBlocking {
        services.settings.update { it.withBeta(BetaFeature.DEDICATED_GPU, true).copy(preferDedicatedGpu = true) }
        val instance = newInstance("Survival")
        val session = services.launcher.launch(instance.id, offlineAccount())
        awaitGame(session)
        val line = session.log.all().single { it.source == LogSource.LAUNCHER && "High-performance GPU requested" in it.message }
        assertTrue("DRI_PRIME=1" in line.message, line.message)
    }

    @Test
    fun `performance helpers tune the launch, log collections and profile the startup`() = runBlocking {
        services.settings.update {
            it.withBeta(BetaFeature.SMART_MEMORY, true).withBeta(BetaFeature.HEAP_WATCHER, true)
                .withBeta(BetaFeature.STARTUP_PROFILER, true)
        }
        // 1 GB: the smart G1 flags (SurvivorRatio=32) do not start a JVM below about 512 MB.
        val instance = services.instances.updateSettings(newInstance("Survival").id) { it.copy(maxMemoryMb = 1024) }
        val session = services.launcher.launch(instance.id, offlineAccount())
        awaitGame(session)
        withTimeout(TIMEOUT) { until { session.log.all().any { it.message.startsWith("Startup took") } } }
        val launcherLines = session.log.all().filter { it.source == LogSource.LAUNCHER }
        // The instance asks for 1 GB: kept, with a warning, and the smart GC flags join the empty JVM arguments.
        assertTrue(launcherLines.any { it.level == LogLevel.WARN && it.message.startsWith("Memory: ") }, console(session))
        assertTrue(launcherLines.any { it.message.startsWith("Smart JVM flags") }, console(session))
        assertTrue(launcherLines.any { it.message.startsWith("Memory watcher: garbage collections") }, console(session))
        assertTrue(Files.exists(services.instances.gameDir(instance.id).resolve(GcLog.RELATIVE_PATH)))
        val record = services.perf.state.value.startups.getValue(instance.id).single()
        // The stand-in prints plain console lines (no log4j events), so only "Sound engine started" marks a phase.
        assertEquals(record.totalMs, record.phases[StartupPhase.LOADED])
    }

    /** P4-05: with downloads set to pause while playing, a background download waits until the game has ended. */
    @Test
    fun `a background download waits while a game runs`(): Unit = runBlocking {
        services.settings.update {
            it.withBeta(BetaFeature.THROTTLE_WHILE_PLAYING, true)
                .copy(performance = it.performance.copy(whilePlaying = DownloadsWhilePlaying.PAUSE))
        }
        val session = services.launcher.launch(newInstance("Survival").id, offlineAccount())
        awaitGame(session)
        val target = root.resolve("manifest.json")
        val url = System.getProperty("allavel.mojangMeta.baseUrl") + "/mc/game/version_manifest_v2.json"
        val download = launch(Dispatchers.IO) { services.downloader.downloadAll(listOf(DownloadRequest(url, target))) }
        delay(1_500)
        assertFalse(Files.exists(target))
        session.kill()
        withTimeout(TIMEOUT) { download.join() }
        assertTrue(Files.size(target) > 0)
    }

    @Test
    fun `a game that crashes for want of OpenGL brings the driver warning`() = runBlocking {
        services.settings.update { it.withBeta(BetaFeature.GPU_DRIVER_CHECK, true) }
        val messages = CopyOnWriteArrayList<UserMessage>()
        services.scope.launch(start = CoroutineStart.UNDISPATCHED) { services.notifier.messages.collect { messages += it } }
        val instance = newInstance("Broken GL", jvmArgs = "\"-Dallavel.standin.crash=$GL_FAILURE\"")
        val session = services.launcher.launch(instance.id, offlineAccount())
        val exited = withTimeout(TIMEOUT) { assertIs<RunState.Exited>(session.state.first { !it.isActive }, console(session)) }
        assertEquals(GL_FAILURE, exited.crash?.summary)
        val warning = withTimeout(5_000) {
            until { messages.any { it.text == UiText.of(PerfStrings.gpuCrash, "Broken GL") } }
            messages.single { it.text == UiText.of(PerfStrings.gpuCrash, "Broken GL") }
        }
        assertTrue(warning.isError && warning.sticky)
    }

    /** P4-03: a client instance made in the Client section plays with the bundled client, and without it once off. */
    @Test
    fun `a client instance plays with the bundled client and without it once switched off`() = runBlocking {
        started = true
        assertEquals(listOf(Mirror.CLIENT_VERSION), services.clientCatalog.supportedVersions)
        val build = services.clientCatalog.build(Mirror.CLIENT_VERSION, LoaderType.FABRIC)!!
        // The Fabric Loader version comes from the loader metadata stand-in.
        val created = createClient(services, "Client", Mirror.CLIENT_VERSION, LoaderType.FABRIC, build)
        assertEquals(FabricMetaApi.LOADERS.single(), created.loaderVersion)
        assertTrue(created.allavelClient)
        val instance = withJava(created)

        // The instance has no Fabric API, so the client brings the one Fabric's maven (the stand-in) holds for its version.
        val session = services.launcher.launch(instance.id, offlineAccount())
        awaitGame(session)
        assertEquals(true, session.withClient)
        val jar = services.clientInstaller.managedDir(build).resolve(AllavelClientInstaller.managedFileName(build))
        val sha256 = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar)).joinToString("") { "%02x".format(it) }
        assertEquals(build.sha256, sha256)
        assertEquals("2 mods: enzonicclient 1.0.0, fabric-api ${build.fabricApiVersion}", loadedMods(session))
        session.kill()
        withTimeout(TIMEOUT) { session.state.first { !it.isActive } }

        // The Client section's switch turns the client off for the instance.
        services.instances.setAllavelClient(instance.id, false)
        val plain = services.launcher.launch(instance.id, offlineAccount())
        awaitGame(plain)
        assertEquals(false, plain.withClient)
        assertEquals("0 mods: ", loadedMods(plain))

        // No build for the other version: the client stays off there, and asking for it fails.
        val other = newInstance("Survival")
        assertFalse(other.allavelClient)
        val failed = services.launcher.launch(other.id, offlineAccount(), clientMode = ClientMode.WITH_CLIENT)
        val state = withTimeout(TIMEOUT) { assertIs<RunState.Failed>(failed.state.first { !it.isActive }) }
        assertEquals(
            UiText.of(ClientStrings.unsupportedVersion, Mirror.VERSION, Mirror.CLIENT_VERSION).resolve(Language.EN),
            state.error.resolve(Language.EN),
        )
        assertNull(failed.javaExecutable)
    }

    /** Issue 31: a Quilt instance takes its loader from Quilt's meta on its fixed host and plays with a mod in its folder. */
    @Test
    fun `a Quilt instance plays with the mod in its folder`() = runBlocking {
        started = true
        val loader = services.loaderMeta.versions(LoaderType.QUILT, Mirror.VERSION).single().version
        val instance = withJava(services.instances.create(NewInstance("Quilt", Mirror.VERSION, LoaderType.QUILT, loader)))
        val mods = Files.createDirectories(services.instances.gameDir(instance.id).resolve("mods"))
        Files.write(mods.resolve("sodium.jar"), ModrinthApi.modJar("sodium", "Sodium", "0.5.0"))
        val session = services.launcher.launch(instance.id, offlineAccount())
        awaitGame(session)
        assertEquals("1 mods: sodium 0.5.0", loadedMods(session))
    }

    /** The mods the stand-in Fabric Loader says it loads. */
    private fun loadedMods(session: GameSession): String =
        session.log.all().single { it.source == LogSource.GAME && "Loading " in it.message }.message.substringAfter("Loading ")

    /** Waits for the game to run and say who plays; returns its running state. */
    private suspend fun awaitGame(session: GameSession): RunState.Running = withTimeout(TIMEOUT) {
        val running = assertIs<RunState.Running>(session.state.first { it is RunState.Running || !it.isActive }, console(session))
        val said = { session.log.all().any { it.source == LogSource.GAME && "Setting user: AllavelTest" in it.message } }
        until { said() || !session.state.value.isActive }
        assertTrue(said(), console(session))
        running
    }

    /** The test-only offline account, as Test Lab builds it when `allavel.test.offline` is "true". */
    private fun offlineAccount(): LaunchAccount {
        System.setProperty(LaunchAccount.OFFLINE_TEST_PROPERTY, "true")
        return LaunchAccount.OfflineForTests("AllavelTest")
    }

    /** An instance of the mirror's version that runs on this JVM's Java (its Java path setting), with a small heap. */
    private fun newInstance(name: String, jvmArgs: String = ""): Instance {
        started = true
        return withJava(services.instances.create(NewInstance(name, Mirror.VERSION)), jvmArgs)
    }

    private fun withJava(instance: Instance, jvmArgs: String = ""): Instance {
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        return services.instances.updateSettings(instance.id) {
            it.copy(javaPath = java, minMemoryMb = 32, maxMemoryMb = 128, jvmArgs = jvmArgs)
        }
    }

    private fun console(session: GameSession): String = session.log.all().joinToString("\n") { "[${it.source}] ${it.message}" }

    private suspend fun until(condition: () -> Boolean) {
        while (!condition()) delay(100)
    }

    private companion object {
        const val TIMEOUT = 90_000L
        const val GL_FAILURE = "GLFW error 65542: WGL: The driver does not appear to support OpenGL"
    }
}
