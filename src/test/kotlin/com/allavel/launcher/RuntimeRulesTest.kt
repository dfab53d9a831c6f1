/*
 * Checks the rules that runtime features rest on by feeding them fixed inputs. These cover
 * command-line and launch-link routing, instance name matching, the client catalog and launch
 * planner, playtime splitting and compaction, Discord presence, the dedicated GPU choice and
 * Windows GPU preferences, memory and GC rules, GPU driver assessment, and gamepad input. Most
 * checks call static helpers directly. Those that need launcher state build `AppServices` on the
 * temporary root and close it in `finally`. Clocks, environment lookups, file reads, registries
 * and pad readers are passed in as lambdas or small objects, so each rule runs the same way on any
 * machine.
 */
package com.allavel.launcher

import androidx.compose.runtime.mutableStateOf
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.discord.DiscordConfig
import com.allavel.launcher.core.discord.DiscordFrames
import com.allavel.launcher.core.discord.DiscordRpcConnection
import com.allavel.launcher.core.discord.DiscordRpcException
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.withBeta
import com.allavel.launcher.features.controller.ControllerModeHostCollector
import com.allavel.launcher.features.controller.GamepadNavigator
import com.allavel.launcher.features.controller.Gamepads
import com.allavel.launcher.features.controller.LinuxJoystick
import com.allavel.launcher.features.controller.NavAction
import com.allavel.launcher.features.controller.PadReader
import com.allavel.launcher.features.controller.PadState
import com.allavel.launcher.features.controller.SteamEnvironment
import com.allavel.launcher.features.library.InstanceNames
import com.allavel.launcher.features.library.InstanceShortcuts
import com.allavel.launcher.features.library.LaunchArgs
import com.allavel.launcher.features.library.LaunchLinkGate
import com.allavel.launcher.features.library.launchLinks
import com.allavel.launcher.features.perf.DriverProblem
import com.allavel.launcher.features.perf.GcLog
import com.allavel.launcher.features.perf.GpuAdapter
import com.allavel.launcher.features.perf.GpuDriverRules
import com.allavel.launcher.features.perf.GpuVendor
import com.allavel.launcher.features.perf.HeapPressure
import com.allavel.launcher.features.perf.MemoryInput
import com.allavel.launcher.features.perf.MemoryWarning
import com.allavel.launcher.features.perf.SmartMemory
import com.allavel.launcher.features.perf.StartupProfiler
import com.allavel.launcher.features.perf.StartupRecord
import com.allavel.launcher.features.playtime.GameObservation
import com.allavel.launcher.features.playtime.PlaySession
import com.allavel.launcher.features.playtime.Playtime
import com.allavel.launcher.features.playtime.PlaytimeService
import com.allavel.launcher.features.playtime.SessionsFile
import com.allavel.launcher.game.client.ClientAvailability
import com.allavel.launcher.game.client.ClientBuild
import com.allavel.launcher.game.client.ClientCatalog
import com.allavel.launcher.game.client.ClientLaunchPlanner
import com.allavel.launcher.game.client.ClientManifest
import com.allavel.launcher.game.client.ClientMode
import com.allavel.launcher.game.client.PreparedClient
import com.allavel.launcher.game.launch.DedicatedGpu
import com.allavel.launcher.game.launch.GpuPreferenceResult
import com.allavel.launcher.game.launch.StringRegistry
import com.allavel.launcher.game.launch.WindowsGpuPreferences
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceSettings
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.DiscordIpc
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.io.TempDir

/** The rules and error paths the runtime jobs (P1-03, P4-03 … P4-10) rest on. */
class RuntimeRulesTest {
    /**
     * JUnit gives each test a fresh folder; every `AppServices` and the playtime service here keep
     * their files under it.
     */
    @TempDir
    lateinit var root: Path

    @Test
    fun `launch arguments, names and launch links are checked before anything starts`() {
        // A launch link given after `--url` is kept in the routed list, and the launch flag
        // followed by "b" adds no launch request to the result.
        val link = InstanceShortcuts.link("a_1")
        assertEquals(LaunchArgs.Routed(listOf(link)), LaunchArgs.route(listOf("--url", link, LaunchArgs.FLAG, "b")))
        // A URL that is not an instance launch link is dropped from the routed list.
        assertEquals(LaunchArgs.Routed(emptyList()), LaunchArgs.route(listOf("--url", "https://example.invalid/launch/a")))
        // A value starting with a dash is refused as invalid instead of being read as an instance.
        assertEquals(LaunchArgs.Request.Invalid("-a"), LaunchArgs.route(listOf(LaunchArgs.FLAG, "-a")).launch)
        // A 129-character value is refused, and the value kept in the Invalid request is cut to
        // its first 80 characters.
        assertEquals(LaunchArgs.Request.Invalid("x".repeat(80)), LaunchArgs.route(listOf(LaunchArgs.FLAG, "x".repeat(129))).launch)
        // Two values after the flag give no launch request at all.
        assertNull(LaunchArgs.route(listOf(LaunchArgs.FLAG, "a", "b")).launch)
        // A name holding a tab is refused as invalid.
        assertEquals(LaunchArgs.Request.Invalid("a\tb"), LaunchArgs.route(listOf(LaunchArgs.NAME_FLAG, "a\tb")).launch)

        fun instance(id: String, name: String) = Instance(id, name, "1.21", createdAt = 0)
        val foo = listOf(instance("a", "Foo"), instance("b", " foo "))
        // An exact match after trimming the query wins over case-insensitive ones: " Foo " finds
        // only a, while "FOO" matches a and b only by ignoring case and so is ambiguous.
        assertEquals(InstanceNames.Match.Found("a"), InstanceNames.resolve(foo, " Foo "))
        assertEquals(InstanceNames.Match.Ambiguous(2), InstanceNames.resolve(foo, "FOO"))
        // Two exact matches are ambiguous too; the count is 2, not 3, because b matches only by
        // case and is not counted once exact matches exist.
        assertEquals(InstanceNames.Match.Ambiguous(2), InstanceNames.resolve(foo + instance("c", "Foo"), "Foo"))
        assertEquals(InstanceNames.Match.None, InstanceNames.resolve(foo, "Bar"))

        // Real services, so the launch-link gate checks ids against instances that actually exist
        // on disk.
        val services = AppServices(LauncherPaths(root).ensureCreated())
        try {
            val id = services.instances.create(NewInstance("Survival", "1.21")).id
            val gate = services.launchLinks.gate
            val decisions = mutableListOf<LaunchLinkGate.Decision>()
            // As the library registers the "launch" route; a link passed on the command line reaches it.
            services.deepLinks.register(InstanceShortcuts.HOST) { decisions += gate.decide(it) }
            // `dispatchArgs` hands the `--url` link to the handler registered for the host, which
            // asks the gate and records its decision.
            services.launchLinks.dispatchArgs(listOf("--url", InstanceShortcuts.link(id)), services.deepLinks)
            assertEquals(listOf<LaunchLinkGate.Decision>(LaunchLinkGate.Decision.Confirm(id)), decisions)
            // A Confirm decision also leaves the id waiting in `prompt` until it is answered.
            assertEquals(id, gate.prompt.value)
            // An unknown id or a path that names none leaves the waiting confirmation as it is.
            assertEquals(LaunchLinkGate.Decision.Unknown, gate.decide(URI(InstanceShortcuts.link("missing"))))
            // A launch path that names no id is Ignored, not Unknown.
            assertEquals(LaunchLinkGate.Decision.Ignored, gate.decide(URI("allavel://launch/")))
            assertEquals(id, gate.prompt.value)
            // Answering clears the waiting confirmation.
            gate.answered()
            assertNull(gate.prompt.value)
        } finally {
            services.close()
        }
    }

    @Test
    fun `the client catalog offers a build per loader and version, and the planner follows the mode`() {
        // The builds differ only in Minecraft version and loader; every other field is fixed, so
        // equality checks compare those two.
        fun build(mc: String, loader: String = "fabric") = ClientBuild(mc, "c-$mc.jar", "ab", 1, "1", "0.1", loader = loader)
        val catalog = ClientCatalog(ClientManifest(listOf(build("1.20.1"), build("1.21.1"), build("1.20.1", "forge"), build("1.8.9", "legacy-fabric"))))
        // Each version is listed once, newest first, across all loaders, including the
        // legacy-fabric one.
        assertEquals(listOf("1.21.1", "1.20.1", "1.8.9"), catalog.supportedVersions)
        // For 1.20.1, NeoForge is served by the forge build.
        assertEquals(ClientAvailability.Available(build("1.20.1", "forge")), catalog.availability("1.20.1", LoaderType.NEOFORGE))
        // With no forge build for 1.21.1, the answer lists the versions forge is offered for, here
        // only 1.20.1.
        assertEquals(ClientAvailability.UnsupportedVersion("1.21.1", listOf("1.20.1"), LoaderType.FORGE), catalog.availability("1.21.1", LoaderType.FORGE))
        // Quilt is served by the fabric build.
        assertEquals(ClientAvailability.Available(build("1.21.1")), catalog.availability("1.21.1", LoaderType.QUILT))
        // A build exists for 1.8.9, yet the client is not enabled there by default for Quilt.
        assertFalse(catalog.defaultEnabled("1.8.9", LoaderType.QUILT))
        // The catalog bundled in resources does not enable the client by default for 1.21.1 on
        // Fabric.
        assertFalse(ClientCatalog.fromResources().defaultEnabled("1.21.1", LoaderType.FABRIC))

        val vanilla = Instance("a", "A", "1.21.1", createdAt = 0, allavelClient = true)
        val plan = ClientLaunchPlanner.plan(vanilla, ClientMode.DEFAULT, catalog)
        // A vanilla instance with the client on gets the client and needs a Fabric profile, so the
        // launch spec switches its loader to Fabric.
        assertTrue(plan.useClient && plan.needsFabricProfile)
        assertEquals(LoaderType.FABRIC, ClientLaunchPlanner.spec(vanilla, plan, "0.16.0").loader)
        // Without the client an unsupported version still launches; asking for it there fails.
        val old = vanilla.copy(minecraftVersion = "1.19.4")
        assertFalse(ClientLaunchPlanner.plan(old, ClientMode.WITHOUT_CLIENT, catalog).useClient)
        assertFailsWith<UserFacingException> { ClientLaunchPlanner.plan(old, ClientMode.DEFAULT, catalog) }
        val forge = Instance("f", "F", "1.20.1", LoaderType.FORGE, createdAt = 0)
        // A Forge instance takes the client without a Fabric profile.
        assertFalse(ClientLaunchPlanner.plan(forge, ClientMode.WITH_CLIENT, catalog).needsFabricProfile)

        val jar = Paths.get("/m/c.jar")
        // A prepared client with one jar, its maven root, a maven coordinate and an FML mod-folder
        // value.
        val both = PreparedClient(listOf(jar), Paths.get("/m"), "com.allavel:enzonicclient:ab", "enzonicclient%%/m/c.jar")
        // With `fmlModFolders` set, Forge receives it as a JVM property, followed by the launcher
        // marker.
        assertEquals(listOf("-Dfml.modFolders=enzonicclient%%/m/c.jar", "-Denzonic.launcher=true"), ClientLaunchPlanner.launchArgs(LoaderType.FORGE, both).jvm)
        val maven = ClientLaunchPlanner.launchArgs(LoaderType.FORGE, both.copy(fmlModFolders = null))
        // Without it, the jar goes in as game arguments instead: the maven-roots option with the
        // jar's folder as an absolute path, then the mods option with the coordinate.
        assertEquals(listOf(ClientLaunchPlanner.FML_MAVEN_ROOTS, jar.parent.toAbsolutePath().toString(), ClientLaunchPlanner.FML_MODS, "com.allavel:enzonicclient:ab"), maven.game)
        // Quilt receives the jar's absolute path through a `loader.addMods` JVM property, first in
        // the list.
        assertEquals("-Dloader.addMods=${jar.toAbsolutePath()}", ClientLaunchPlanner.launchArgs(LoaderType.QUILT, PreparedClient(listOf(jar))).jvm.first())
    }

    @Test
    fun `playtime is split at midnight, follows relaunches and exits, waits while off and compacts old sessions`() {
        val zone = ZoneId.of("Europe/Paris")
        // Turns a local wall-clock time in the test zone into epoch milliseconds.
        fun at(text: String) = ZonedDateTime.of(java.time.LocalDateTime.parse(text), zone).toInstant().toEpochMilli()
        // The night the clocks go forward: 30 minutes on the first day, 3 hours (not 4) on the next.
        assertEquals(
            mapOf(LocalDate.parse("2024-03-30") to 1_800L, LocalDate.parse("2024-03-31") to 10_800L),
            Playtime.splitByDay(at("2024-03-30T23:30"), at("2024-03-31T04:00"), zone),
        )

        // `now`, `games` and `enabled` are read through lambdas, so changing them between ticks
        // steers the service.
        var now = at("2024-05-06T10:00")
        var games = listOf(GameObservation("a", now, "play.example.org", null))
        var enabled = true
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            // The service takes its observations, on/off gate, clock and zone as functions, and
            // reads them when `tick` runs.
            val service = PlaytimeService(root, { games }, scope, { enabled }, { now }, { zone })
            service.tick()
            now += 90_000
            service.tick()
            // Two ticks 90 seconds apart give one open session from the observed start to `now`,
            // carrying the observed server.
            assertEquals(listOf(PlaySession("a", at("2024-05-06T10:00"), now, "play.example.org", open = true)), service.sessions.value.sessions)
            // A relaunch closes the old interval and opens another.
            val relaunch = now + 10_000
            now = relaunch + 1_000
            games = listOf(GameObservation("a", relaunch, null, null))
            service.tick()
            // The earlier session is closed, and a new open one follows it.
            assertEquals(listOf(false, true), service.sessions.value.sessions.map { it.open })
            // While the gate is off nothing is recorded; the exit is then closed at its exact end.
            enabled = false
            now += 600_000
            // The observation now has no start and 120, and the session is later closed at
            // `relaunch` plus 120 000 ms.
            games = listOf(GameObservation("a", null, null, 120))
            service.tick()
            // With the gate off the tick changes nothing, so the last session is still open.
            assertTrue(service.sessions.value.sessions.last().open)
            enabled = true
            service.tick()
            assertEquals(relaunch + 120_000, service.sessions.value.sessions.last().end)
            // Today's total is the first session's 90 s plus the relaunch's 120 s; the 10 s gap
            // between them counts for nothing.
            assertEquals(90L + 120L, service.stats().today)
            // Only the first session named a server, so the server stats list just that one.
            assertEquals(listOf("play.example.org"), service.stats().servers.map { it.server })
        } finally {
            // Cancels the scope the service ran in, even if an assertion failed.
            scope.cancel()
        }

        // A closed two-hour session crossing midnight between 1 and 2 January.
        val old = PlaySession("a", at("2024-01-01T23:00"), at("2024-01-02T01:00"), "s")
        val compacted = Playtime.compact(SessionsFile(sessions = listOf(old, old.copy(open = true))), at("2024-03-01T12:00"), zone)
        // Compacting in March folds the old closed copy into daily totals and keeps only the open
        // copy as a session.
        assertEquals(listOf(true), compacted.sessions.map { it.open })
        // The two hours are split per day, 3 600 seconds on each.
        assertEquals(listOf("2024-01-01" to 3_600L, "2024-01-02" to 3_600L), compacted.daily.map { it.day to it.seconds })
        // 731 days after 1 January began, that day's total is dropped from the daily list as well.
        assertTrue(Playtime.compact(compacted, at("2024-01-01T00:00") + 731 * 86_400_000L, zone).daily.none { it.day == "2024-01-01" })
    }

    @Test
    fun `Discord presence follows its settings and stops on what Discord answers`() = runBlocking {
        // A blank app id falls back to the built-in one, and a 14-digit id gives null.
        assertEquals(DiscordConfig.APP_ID, DiscordConfig.appId("  "))
        assertNull(DiscordConfig.appId("12345678901234"))
        // On Linux the first endpoint is socket 0 under `XDG_RUNTIME_DIR`; on macOS a blank
        // `TMPDIR` falls back to /tmp, and the list ends at socket 9.
        assertEquals(
            listOf("/run/user/1/discord-ipc-0", "/tmp/discord-ipc-9"),
            listOf(
                DiscordFrames.endpoints(OsFamily.LINUX) { mapOf("XDG_RUNTIME_DIR" to "/run/user/1", "TMPDIR" to "/x")[it] }.first(),
                DiscordFrames.endpoints(OsFamily.MACOS) { if (it == "TMPDIR") " " else null }.last(),
            ),
        )
        val services = AppServices(LauncherPaths(root).ensureCreated())
        try {
            val on = LauncherSettings(discordShowIdle = true)
            // With presence on and idle shown, an empty set of games still yields a presence with
            // details; turning off either idle display or presence yields null.
            assertNotNull(services.discord.desired(emptySet(), on)?.get("details"))
            assertNull(services.discord.desired(emptySet(), on.copy(discordShowIdle = false)))
            assertNull(services.discord.desired(emptySet(), on.copy(discordPresence = false)))
        } finally {
            services.close()
        }
        // The Linux connection opens against the IPC peer that `DiscordIpc.start()` provides, and
        // `use` closes that peer at the end.
        DiscordIpc.start().use { discord ->
            assertFailsWith<DiscordRpcException> { DiscordRpcConnection.open(OsFamily.LINUX)!!.use { it.handshake("not-an-id") } }
            DiscordRpcConnection.open(OsFamily.LINUX)!!.use { rpc ->
                rpc.handshake("123456789012345678")
                // Discord refuses a state shorter than two characters; the shown presence stays.
                rpc.setActivity(7, buildJsonObject { put("details", "Playing"); put("state", "In a world") })
                assertFailsWith<DiscordRpcException> { rpc.setActivity(7, buildJsonObject { put("state", "x") }) }
                // The peer records activities under the first argument, 7, and still holds the
                // earlier state.
                assertEquals("In a world", discord.activities[7]?.get("state")?.jsonPrimitive?.content)
            }
            // After the connection closes, the peer's activities empty out; the loop waits up to 5
            // seconds for that.
            withTimeout(5_000) { while (discord.activities.isNotEmpty()) delay(50) }
        }
    }

    @Test
    fun `the dedicated GPU is chosen per instance, and Windows keeps a preference the user set`() {
        val instance = Instance("a", "A", "1.21", createdAt = 0)
        val beta = LauncherSettings().withBeta(BetaFeature.DEDICATED_GPU, true).copy(preferDedicatedGpu = true)
        val linux = DedicatedGpu(OsFamily.LINUX, null, nvidiaDriverLoaded = { true })
        // On Linux, with the beta on, the preference set and the nvidia driver reported loaded,
        // the instance wants the dedicated GPU.
        assertTrue(linux.wanted(instance, beta))
        // An instance setting of false overrides the launcher-wide preference.
        assertFalse(linux.wanted(instance.copy(settings = InstanceSettings(dedicatedGpu = false)), beta))
        assertFalse(linux.wanted(instance, beta.withBeta(BetaFeature.DEDICATED_GPU, false)))
        // macOS with no Windows preferences does not want it, whatever the settings.
        assertFalse(DedicatedGpu(OsFamily.MACOS, null).wanted(instance, beta))
        val lines = mutableListOf<String>()
        // Wanted on Linux returns the PRIME offload variables, the nvidia ones included.
        assertEquals(
            mapOf("DRI_PRIME" to "1", "__NV_PRIME_RENDER_OFFLOAD" to "1", "__GLX_VENDOR_LIBRARY_NAME" to "nvidia"),
            linux.prepare(Paths.get("java"), wanted = true) { lines += it },
        )
        assertEquals(emptyMap(), linux.prepare(Paths.get("java"), wanted = false) { lines += it })
        // Not wanted returns no variables; only one log line came from the two calls.
        assertEquals(1, lines.size)

        // An in-memory registry keyed by executable path.
        val registry = object : StringRegistry {
            val values = HashMap<String, String>()
            override fun read(name: String) = values[name]
            override fun write(name: String, data: String) { values[name] = data }
            override fun delete(name: String) { values.remove(name) }
        }
        val prefs = WindowsGpuPreferences(registry, root.resolve("gpu-preferences.json"))
        val ours = Paths.get("/jre/bin/javaw.exe")
        val theirs = Paths.get("/other/javaw.exe")
        // A value the user set beforehand for another java.
        registry.values[theirs.toAbsolutePath().toString()] = "GpuPreference=1;"
        assertEquals(GpuPreferenceResult.CREATED, prefs.prefer(ours))
        assertEquals(GpuPreferenceResult.ALREADY_OURS, prefs.prefer(ours))
        // The first call for ours writes a value, a repeat finds its own value, and theirs is
        // reported as the user's and left as it is.
        assertEquals(GpuPreferenceResult.USER_VALUE, prefs.prefer(theirs))
        val windows = DedicatedGpu(OsFamily.WINDOWS, prefs)
        // On Windows, prepare returns no environment variables; the choice is held in the
        // registry.
        assertEquals(emptyMap(), windows.prepare(ours, wanted = true) {})
        windows.releaseAll()
        // `releaseAll` removes only what the launcher wrote, so just the user's entry for the
        // other java remains.
        assertEquals(mapOf(theirs.toAbsolutePath().toString() to "GpuPreference=1;"), registry.values)
        // A value the user changed after the launcher wrote it becomes theirs and is never removed.
        prefs.prefer(ours)
        registry.values[ours.toAbsolutePath().toString()] = "GpuPreference=1;"
        // With the value replaced by another, `release` returns false, drops the entry from
        // `created` and leaves the registry value in place.
        assertFalse(prefs.release(ours))
        assertEquals(emptyMap(), prefs.created)
        assertEquals("GpuPreference=1;", registry.values[ours.toAbsolutePath().toString()])
    }

    @Test
    fun `smart memory, the GC log, the heap alarm and the startup comparison`() {
        val vanilla = SmartMemory.recommend(MemoryInput(16_384, 0, LoaderType.VANILLA, "1.21", 21, false))
        // Vanilla 1.21 on Java 21 with 16 384 as the first input is recommended 2048 MB.
        assertEquals(2048, vanilla.recommendedMb)
        // With the first input and the Java version unknown, vanilla 1.12.2 gets 1536 MB.
        assertEquals(1536, SmartMemory.recommend(MemoryInput(null, 0, LoaderType.VANILLA, "1.12.2", null, false)).recommendedMb)
        val forge = SmartMemory.recommend(MemoryInput(6_144, 120, LoaderType.FORGE, "1.20.1", 17, true))
        // The Forge 1.20.1 input is raised to 3072 MB.
        assertEquals(3072, forge.recommendedMb)
        // Java 21 with 12 288 MB gets generational ZGC; Java 17 with the same memory keeps G1 with
        // 16 MB regions.
        assertEquals(listOf("-XX:+UseZGC", "-XX:+ZGenerational"), SmartMemory.gcFlags(21, 12_288).first)
        assertTrue("-XX:G1HeapRegionSize=16M" in SmartMemory.gcFlags(17, 12_288).first)
        // Against the 2048 MB recommendation, 15 000 MB on a 16 384 MB machine is too much for the
        // PC, and 8 192 MB on 32 768 MB is far above need.
        assertEquals(listOf(MemoryWarning.TOO_MUCH_FOR_PC), SmartMemory.warnings(15_000, vanilla, 16_384))
        assertEquals(listOf(MemoryWarning.FAR_ABOVE_NEED), SmartMemory.warnings(8_192, vanilla, 32_768))
        // 1 024 MB is below need even when the machine's size is unknown.
        assertEquals(listOf(MemoryWarning.BELOW_NEED), SmartMemory.warnings(1_024, vanilla, null))

        assertEquals(emptyList(), GcLog.args(null, emptyList()))
        assertEquals(emptyList(), GcLog.args(21, listOf("-Xlog:gc*:file=mine.log")))
        // No GC log without a Java version or when an -Xlog option is already given; Java 8 gets
        // the older -Xloggc form.
        assertEquals(listOf("-Xloggc:logs/allavel-gc.log"), GcLog.args(8, emptyList()))
        // The heap after the pause is read from "35M->3M", giving 3.
        assertEquals(3, GcLog.parse("[1.2s][info][gc] GC(3) Pause Young (Normal) (G1 Evacuation Pause) 35M->3M(64M) 1.2ms")?.afterMb)
        assertEquals(true, GcLog.parse("[9s][info][gc] GC(9) Pause Full (System.gc()) 900M->880M(1024M)")?.full)
        // A line with no heap change gives null.
        assertNull(GcLog.parse("[0.01s][info][gc] Using G1"))

        val pressure = HeapPressure(1_000, 6_144)
        val events = listOf("950M->910M(1000M)", "950M->920M(1000M)", "990M->930M(1000M)", "990M->940M(1000M)")
            .map { GcLog.parse("Pause Young $it")!! }
        val alarms = events.map(pressure::observe)
        // The first two pauses raise no alarm; the third raises one suggesting 2048 MB, and the
        // fourth raises none.
        assertEquals(listOf(null, null), alarms.take(2))
        assertEquals(2048, alarms[2]?.suggestMb)
        assertNull(alarms[3])
        assertNull(HeapPressure.suggestMb(900, 4_096, 4_096))

        fun record(ms: Long, vararg mods: String) = StartupRecord(0, ms, mods = mods.toList())
        // A slow start compared with a single earlier record is not reported.
        assertNull(StartupProfiler.compare(record(90_000), listOf(record(30_000))))
        val slow = StartupProfiler.compare(record(52_000, "a", "b"), listOf(record(38_000, "a"), record(40_000), record(41_000)))
        // The usual time is the median of 38 000, 40 000 and 41 000, which is 40 000 (the mean
        // would be 39 667); 52 000 is reported as slow.
        assertEquals(40_000L, slow?.usualMs)
        // Only b is named as added, because a appears in an earlier record.
        assertEquals(listOf("b"), slow?.addedSince)
        // 51 999 ms against 38 000 and 40 000 is not reported.
        assertNull(StartupProfiler.compare(record(51_999), listOf(record(38_000), record(40_000))))
    }

    @Test
    fun `GPU driver probes are read and old, generic and software drivers flagged`() {
        // A fixed day, so the driver-age rule gives the same answer on any date.
        val today = LocalDate.parse("2025-06-01")
        val windows = GpuDriverRules.parseWindows(
            """[{"Name":"NVIDIA GeForce GTX 970","DriverVersion":"31.0.15","DriverDate":"2021-01-10","PNPDeviceID":"PCI\\VEN_10DE"},
               {"Name":"Microsoft Basic Display Adapter"},{"Name":"Parsec Virtual Display Adapter","AdapterCompatibility":"Intel","DriverDate":"2019-01-01"},
               {"Name":"AMD Radeon RX 6600","DriverDate":7}]""",
        )
        // The third adapter's vendor comes from `AdapterCompatibility`, since its name gives none;
        // the basic display adapter has neither and is OTHER.
        assertEquals(listOf(GpuVendor.NVIDIA, GpuVendor.OTHER, GpuVendor.INTEL, GpuVendor.AMD), windows.map { it.vendor })
        // A number where a date string is expected is read as no date.
        assertNull(windows[3].driverDate)
        // Of the four adapters, `assess` flags two, in this order.
        assertEquals(
            listOf(DriverProblem.OUTDATED, DriverProblem.GENERIC),
            GpuDriverRules.assess(windows, today).map { it.problem },
        )
        // A single object instead of an array is accepted, with the name trimmed and the vendor
        // found from it.
        assertEquals(listOf(GpuAdapter("Radeon", GpuVendor.AMD, null, null)), GpuDriverRules.parseWindows("""{"Name":" Radeon "}"""))
        // Text that is not JSON gives no adapters instead of throwing.
        assertEquals(emptyList(), GpuDriverRules.parseWindows("not json"))
        val mesa = GpuDriverRules.parseGlxinfo("name of display: :0\n    OpenGL renderer string: llvmpipe (LLVM 15.0.6, 256 bits)\nOpenGL version string: 4.5 (Compatibility Profile) Mesa 22.3.6\n")
        // The llvmpipe renderer is flagged as a software driver.
        assertEquals(DriverProblem.SOFTWARE, GpuDriverRules.assess(mesa, today).single().problem)
        // The driver version is the whole OpenGL version string.
        assertEquals("4.5 (Compatibility Profile) Mesa 22.3.6", mesa.single().driverVersion)
        // glxinfo output with no renderer line gives no adapters.
        assertEquals(emptyList(), GpuDriverRules.parseGlxinfo("Error: unable to open display"))
        assertTrue(GpuDriverRules.isDriverFailure("[Render thread/ERROR]: GLFW error 65543: no GLX"))
        // A GLFW error line counts as a driver failure; an out-of-memory error does not.
        assertFalse(GpuDriverRules.isDriverFailure("Exception in thread main: java.lang.OutOfMemoryError"))
        // The first finding, for the NVIDIA card, links to that vendor's driver page.
        assertEquals("https://www.nvidia.com/en-us/drivers/", GpuDriverRules.assess(windows, today).first().driverPage)
    }

    @Test
    fun `a pad answers the controller mode suggestion, and its input follows the navigation rules`() = runBlocking {
        // Answers only slot 1 with the current state; setting `state` to null makes it answer
        // nothing, as if the pad were pulled.
        val pad = object : PadReader {
            @Volatile var state: PadState? = PadState()
            override fun read(slot: Int) = state.takeIf { slot == 1 }
        }
        val services = AppServices(LauncherPaths(root).ensureCreated())
        // A reader the launcher loads on Windows, given here so the pipeline runs on any machine.
        val gamepads = Gamepads(OsFamily.WINDOWS, winmm = { null }, xinput = { pad })
        try {
            gamepads.windowFocused.value = true
            gamepads.start()
            // Polls until the pipeline reports the pad connected.
            withTimeout(10_000) { while (!gamepads.connected.value) delay(20) }
            // Named as an XInput device, since only the xinput loader returns a reader.
            assertEquals("Xbox-compatible controller (XInput 2)", gamepads.device.value)
            // Set by the collector when the suggestion is dismissed.
            val dismissed = mutableStateOf(false)
            // As the controller-mode host collects the pad while its suggestion is shown.
            val host = launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
                gamepads.actions.collect(ControllerModeHostCollector(services, dismissed))
            }
            pad.state = PadState(buttons = PadState.B)
            withTimeout(10_000) { while (!dismissed.value) delay(20) }
            // B dismisses the suggestion without turning controller mode on.
            assertFalse(services.settings.current.controllerMode)
            pad.state = PadState(buttons = PadState.A)
            // A then turns controller mode on in the settings.
            withTimeout(10_000) { while (!services.settings.current.controllerMode) delay(20) }
            // Stops the collector before the pad goes away.
            host.cancel()
            pad.state = null
            withTimeout(10_000) { while (gamepads.connected.value) delay(20) }
            // With no state the pad reads as disconnected, and the device name is cleared.
            assertNull(gamepads.device.value)
        } finally {
            // Stops the pad pipeline before services close.
            gamepads.stop()
            services.close()
        }
        // The setting outlived the services: the settings file under root holds `controllerMode`
        // true.
        assertTrue(Regex("\"controllerMode\":\\s*true").containsMatchIn(Files.readString(LauncherPaths(root).settingsFile)))

        val nav = GamepadNavigator()
        val up = PadState(buttons = PadState.DPAD_UP, lx = 32_767)
        // Holding up with the stick pushed right gives UP at 0 ms, nothing at 399, UP again at 400
        // and at 530; the stick adds no action while the d-pad is held.
        assertEquals(listOf(listOf(NavAction.UP), emptyList(), listOf(NavAction.UP), listOf(NavAction.UP)), listOf(0L, 399L, 400L, 530L).map { nav.update(up, it) })
        // A newly pressed, with up released, gives SELECT.
        assertEquals(listOf(NavAction.SELECT), nav.update(PadState(buttons = PadState.A), 600))
        // A still held, with the stick at 16 000, gives nothing.
        assertEquals(emptyList(), nav.update(PadState(buttons = PadState.A, lx = 16_000), 700))
        // A newly pressed B gives BACK, and the stick at -20 000 gives LEFT, in that order.
        assertEquals(listOf(NavAction.BACK, NavAction.LEFT), nav.update(PadState(buttons = PadState.A or PadState.B, lx = -20_000), 800))

        // Builds an 8-byte event: four zero bytes, the value as two little-endian bytes, then type
        // and number.
        fun event(value: Int, type: Int, number: Int) =
            LinuxJoystick.parse(byteArrayOf(0, 0, 0, 0, value.toByte(), (value shr 8).toByte(), type.toByte(), number.toByte()))
        var state = LinuxJoystick.apply(PadState(), event(1, 0x81, 0))
        state = LinuxJoystick.apply(state, event(-32_768, 0x02, 1))
        state = LinuxJoystick.apply(state, event(-20_000, 0x02, 7))
        // After the three events the state holds A and d-pad up, with 32 767 in its third field.
        assertEquals(PadState(PadState.A or PadState.DPAD_UP, 0, 32_767), state)
        // A button-type event of value 0 for button 0 clears A and leaves the rest.
        assertEquals(PadState(PadState.DPAD_UP, 0, 32_767), LinuxJoystick.apply(state, event(0, 0x01, 0)))

        // File reader giving the DMI vendor and product, each with the trailing newline that sysfs
        // files end in.
        val deck = { path: String -> mapOf("/sys/devices/virtual/dmi/id/sys_vendor" to "Valve\n", "/sys/devices/virtual/dmi/id/product_name" to "Jupiter\n")[path] }
        // Those two files mark a Steam Deck on Linux.
        assertTrue(SteamEnvironment.detect(emptyMap(), OsFamily.LINUX, deck).steamDeck)
        // The SteamDeck variable on Windows does not suggest controller mode.
        assertFalse(SteamEnvironment.detect(mapOf("SteamDeck" to "1"), OsFamily.WINDOWS) { null }.suggestsControllerMode)
        // The SteamTenfoot variable marks Big Picture.
        assertTrue(SteamEnvironment.detect(mapOf("SteamTenfoot" to "1"), OsFamily.WINDOWS) { null }.bigPicture)
        // A quoted `ID="steamos"` in os-release marks SteamOS.
        assertTrue(SteamEnvironment.detect(emptyMap(), OsFamily.LINUX) { if (it == "/etc/os-release") "NAME=SteamOS\nID=\"steamos\"\n" else null }.steamOs)
        // `ID_LIKE=steamos` alone does not, so the result equals NONE.
        assertEquals(SteamEnvironment.NONE, SteamEnvironment.detect(emptyMap(), OsFamily.LINUX) { if (it == "/etc/os-release") "ID=arch\nID_LIKE=steamos\n" else null })
    }
}
