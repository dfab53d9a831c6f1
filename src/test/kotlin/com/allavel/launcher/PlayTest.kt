/*
 * Builds the launcher's real services on a temporary root and drives whole launches against the
 * servers that `Stubs.start()` brings up, which `Mirror` and `ModrinthApi` address. The launches
 * covered are an offline play that is killed, test launches that must reach the main menu (one of
 * them on Forge with a published mod), a tampered client jar, a crashing game and an unsigned
 * Microsoft account. Most tests create an instance with `newInstance`, which points it at the JVM
 * running the tests with a small heap. They then wait on the session's state flow and poll its
 * log. `cleanUp` uses the `started` flag to decide whether the lazily built services exist and
 * must be closed.
 */
package com.allavel.launcher

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.game.launch.GameSession
import com.allavel.launcher.game.launch.LaunchAccount
import com.allavel.launcher.game.launch.LogLevel
import com.allavel.launcher.game.launch.LogSource
import com.allavel.launcher.game.launch.RunState
import com.allavel.launcher.game.launch.TestLauncher
import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.Mirror
import com.allavel.stubs.ModrinthApi
import com.allavel.stubs.Stubs
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/**
 * P4-01 (play an instance) and P4-02 (test-launch to the main menu): an instance made through the instance
 * manager is installed from the mirror stand-in (manifest, version JSON, library, client jar, assets) and its
 * stand-in game started by the launch service, with the services joined as main joins them.
 */
class PlayTest {
    /**
     * JUnit fills this in after construction, so the lazy services below must not be read before a
     * test body runs.
     */
    @TempDir
    lateinit var root: Path

    /**
     * JUnit builds a new PlayTest for each test, so each test gets its own servers, and `cleanUp`
     * closes them whether or not services were used.
     */
    private val stubs = Stubs.start()
    /**
     * Lazy because `root` is only injected after the object is built; `ensureCreated` makes the
     * folders before `AppServices` sees them.
     */
    private val services by lazy { AppServices(LauncherPaths(root).ensureCreated()) }
    /**
     * Tells `cleanUp` whether services were used, so closing never forces the lazy value into
     * existence just to close it.
     */
    private var started = false

    @AfterTest
    fun cleanUp() {
        if (started) {
            // Kills every session still in the launcher's map before closing services, so a test
            // that fails mid-launch leaves no game process behind.
            services.launcher.sessions.value.values.forEach(GameSession::kill)
            services.close()
        }
        stubs.close()
        // The offline-account property is JVM-wide; clearing it keeps one test's setting from
        // reaching the next.
        System.clearProperty(LaunchAccount.OFFLINE_TEST_PROPERTY)
    }

    @Test
    fun `an instance plays from the mirror, shows the game's output and stops`() = runBlocking {
        val instance = newInstance("Survival")
        val session = services.launcher.launch(instance.id, offlineAccount())
        // A second launch of an instance whose session is live returns that same session object
        // instead of starting another game.
        assertSame(session, services.launcher.launch(instance.id, offlineAccount()))
        withTimeout(TIMEOUT) {
            // Waits for Running or any inactive state; if the launch ended first, `assertIs` fails
            // and prints the console.
            assertIs<RunState.Running>(session.state.first { it is RunState.Running || !it.isActive }, console(session))
            // Scans the whole log on every call, looking for the game's own line naming the
            // offline account.
            val said = { session.log.all().any { it.source == LogSource.GAME && "Setting user: AllavelTest" in it.message } }
            // Polls until that line shows up or the session stops, so a dead game ends the wait
            // early instead of running into the timeout.
            until { said() || !session.state.value.isActive }
            assertTrue(said(), console(session))
            session.kill()
            // After the kill, the first inactive state must be Exited with `killed` set and no
            // crash attached.
            val exited = assertIs<RunState.Exited>(session.state.first { !it.isActive })
            assertTrue(exited.killed)
            assertNull(exited.crash)
            // The running map empties only after the exit is handled, so the test waits for it
            // instead of checking at once.
            until { services.launcher.running.value.isEmpty() }
        }
    }

    /** P3-13 too: with no Java set, the instance's runtime is installed from the Java stand-in's https hosts. */
    @Test
    fun `a test launch installs the instance's Java, reaches the main menu and closes the game`() = runBlocking {
        started = true
        // Created without `newInstance`, so no Java path is set, and the launch has to install a
        // runtime.
        val instance = services.instances.create(NewInstance("Modded", Mirror.VERSION))
        val tester = TestLauncher(services.launcher, services.instances::gameDir, services.paths.logs.resolve("test-launches"))
        val outcome = tester.run(instance.id, offlineAccount(), timeout = 2.minutes, label = instance.name)
        // The tester launches through the launcher, so the session it used can be looked up
        // afterwards by instance id.
        val session = services.launcher.session(instance.id)!!
        assertIs<TestOutcome.Reached>(outcome, console(session))
        assertIs<RunState.Exited>(session.state.value)
        // The main-menu result rests on the game's output, so the log the outcome names must
        // include this line.
        assertTrue(Files.readString(outcome.log!!).contains("Sound engine started"))
        // The Java used lies under the launcher's runtimes folder, not in the JVM running the
        // test.
        assertTrue(session.javaExecutable!!.startsWith(services.paths.runtimes), "${session.javaExecutable}")
        // Exactly one runtime is installed, and its major version equals this JVM's feature
        // version, for example 21 when the tests run on Java 21.
        assertEquals(listOf(Runtime.version().feature()), services.javaRuntimes.installed().map { it.marker.majorVersion })
    }

    /** P4-02 on Forge: the loader is installed by running Forge's installer (from Forge's maven), then the test launch loads the mod. */
    @Test
    fun `a Forge instance runs the Forge installer and test-launches to the main menu with its mod`() = runBlocking {
        // Publishes a project and a 1.0 release for `Mirror.VERSION` on forge; the returned
        // release carries the jar's file name and bytes.
        val mod = ModrinthApi.of(stubs).run { publish("corelib", "Core Lib"); release("corelib", "1.0", listOf(Mirror.VERSION), listOf("forge")) }
        // `single` fails the test unless exactly one Forge build for this version is marked
        // recommended.
        val build = services.loaderMeta.versions(LoaderType.FORGE, Mirror.VERSION).single { it.recommended }.version
        val instance = newInstance("Forge", NewInstance("Forge", Mirror.VERSION, LoaderType.FORGE, build))
        // Writes the mod jar into the instance's mods folder before the launch, creating the
        // folder first.
        Files.write(services.instances.gameDir(instance.id).resolve("mods").createDirectories().resolve(mod.fileName), mod.bytes)
        val tester = TestLauncher(services.launcher, services.instances::gameDir, services.paths.logs.resolve("test-launches"))
        val outcome = tester.run(instance.id, offlineAccount(), timeout = 2.minutes, label = instance.name)
        val session = services.launcher.session(instance.id)!!
        assertIs<TestOutcome.Reached>(outcome, console(session))
        // The log must show Forge loading exactly this one mod at this version.
        assertTrue(Files.readString(outcome.log!!).contains("Loading 1 mods: corelib 1.0"), console(session))
        // Running the installer leaves one produced library recorded for the session's version id;
        // a null list also fails, since null is not 1.
        assertEquals(1, services.installer.producedLibraries(session.versionId!!)?.size, session.versionId)
    }

    @Test
    fun `a file the mirror serves with another checksum fails the install and is not kept`() = runBlocking {
        // Makes the mirror serve a `client.jar` whose bytes do not match the checksum it lists.
        Mirror.of(stubs).tamper("client.jar")
        val instance = newInstance("Broken")
        val session = services.launcher.launch(instance.id, offlineAccount())
        // The state must settle on Failed, not Exited, since no game was ever started.
        withTimeout(TIMEOUT) { assertIs<RunState.Failed>(session.state.first { !it.isActive }) }
        assertTrue(session.log.all().any { it.level == LogLevel.ERROR && "client.jar" in it.message }, console(session))
        // Nothing is left at the version's jar path after the mismatch.
        assertFalse(Files.exists(services.paths.versionJar(Mirror.VERSION)))
    }

    @Test
    fun `a game that crashes is reported as a crash with its report`() = runBlocking {
        // The property value holds spaces, hence the quotes around it; the crash summary asserted
        // below is this value.
        val instance = newInstance("Crashing", jvmArgs = "\"-Dallavel.standin.crash=Manually triggered debug crash\"")
        val session = services.launcher.launch(instance.id, offlineAccount())
        // Waits for Exited or Failed; a Failed state fails the `assertIs` with the console
        // attached.
        val exited = withTimeout(TIMEOUT) { assertIs<RunState.Exited>(session.state.first { it is RunState.Exited || it is RunState.Failed }, console(session)) }
        assertTrue(exited.exitCode != 0)
        assertEquals("Manually triggered debug crash", exited.crash?.summary)
        assertTrue(exited.crash?.reportFile!!.startsWith(services.instances.gameDir(instance.id).resolve("crash-reports")))
    }

    @Test
    fun `a Microsoft account that is not signed in starts no game`() = runBlocking {
        val instance = newInstance("Survival")
        // An account id for which no sign-in exists.
        val session = services.launcher.launch(instance.id, LaunchAccount.Microsoft("not-signed-in"))
        withTimeout(TIMEOUT) { assertIs<RunState.Failed>(session.state.first { !it.isActive }) }
        // No Java was ever chosen, which shows the launch failed before that step.
        assertNull(session.javaExecutable)
    }

    @Test
    fun `the offline test account exists only with its property set to true`() {
        // Only the exact value "true" enables the account; "TRUE" is refused with
        // `IllegalStateException`.
        System.setProperty(LaunchAccount.OFFLINE_TEST_PROPERTY, "TRUE")
        assertFailsWith<IllegalStateException> { LaunchAccount.OfflineForTests("AllavelTest") }
    }

    /** The test-only offline account, as Test Lab builds it when `allavel.test.offline` is "true". */
    private fun offlineAccount(): LaunchAccount {
        // Set on every call because `cleanUp` clears it after each test.
        System.setProperty(LaunchAccount.OFFLINE_TEST_PROPERTY, "true")
        return LaunchAccount.OfflineForTests("AllavelTest")
    }

    /** An instance of the mirror's version that runs on this JVM's Java (its Java path setting), with a small heap. */
    private fun newInstance(name: String, new: NewInstance = NewInstance(name, Mirror.VERSION), jvmArgs: String = ""): Instance {
        // Marks services as used, so `cleanUp` closes them.
        started = true
        val instance = services.instances.create(new)
        // The java binary of the JVM running the tests, so no runtime has to be installed.
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        return services.instances.updateSettings(instance.id) {
            it.copy(javaPath = java, minMemoryMb = 32, maxMemoryMb = 128, jvmArgs = jvmArgs)
        }
    }

    /**
     * Turns every log line into "[source] message" for assertion messages, so a failed wait shows
     * what the game printed.
     */
    private fun console(session: GameSession): String = session.log.all().joinToString("\n") { "[${it.source}] ${it.message}" }

    private suspend fun until(condition: () -> Boolean) {
        // Polls every 100 ms with no limit of its own; every caller wraps it in `withTimeout`.
        while (!condition()) delay(100)
    }

    private companion object {
        /**
         * 90 seconds, given in milliseconds as the Long that `withTimeout` takes.
         */
        const val TIMEOUT = 90_000L
    }
}
