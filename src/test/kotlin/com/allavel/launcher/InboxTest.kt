/*
 * Exercises the background-task and notification-inbox services, plus usage telemetry, against a
 * real AppServices built on a fresh temporary data folder for each test. Tasks are launched by key
 * and report progress into tasks.tasks. When one finishes, the notifier sends a message whose
 * action, once clicked, comes back on tasks.actions, and an InboxTasks recorder can also post
 * finished tasks to the inbox. The inbox stores notices only after the NOTIFICATION_INBOX beta is
 * switched on, merges them with registered outside sources through InboxRules, and saves to
 * inbox.json. The coroutine tests subscribe to flows before triggering the events they wait for,
 * and the telemetry test sets JVM system properties that its finally block clears.
 */
package com.allavel.launcher

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.inbox.ExternalInboxItem
import com.allavel.launcher.core.inbox.InboxCategory
import com.allavel.launcher.core.inbox.InboxRules
import com.allavel.launcher.core.inbox.InboxSource
import com.allavel.launcher.core.inbox.InboxTarget
import com.allavel.launcher.core.inbox.InboxTasks
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskCancellation
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskGroups
import com.allavel.launcher.features.FeatureRegistry
import com.allavel.launcher.features.inbox.InboxTargets
import com.allavel.launcher.features.inbox.markAllRead
import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.features.telemetry.UsageStrings
import com.allavel.launcher.features.telemetry.UsageTelemetry
import com.allavel.launcher.features.telemetry.usage
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.shell.Navigator
import com.allavel.launcher.ui.shell.ShellController
import com.allavel.launcher.ui.shell.WindowSizeClass
import com.allavel.stubs.Stubs
import com.allavel.stubs.TelemetryApi
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir

/** P1-12 (background tasks and the notification inbox), through the services main builds. */
class InboxTest {
    /**
     * JUnit injects a fresh temporary folder before each test body runs, which is why services
     * below is lazy rather than built at construction.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Built on first use, after root has been injected, so each test gets services on its own
     * empty data folder.
     */
    private val services by lazy { AppServices(LauncherPaths(root).ensureCreated()) }

    /**
     * Runs after each test; reading services here builds it even if a test never used it, so close
     * always has an instance.
     */
    @AfterTest
    fun cleanUp() = services.close()

    /**
     * Drives one task through progress, a repeated launch with the same key, a sibling's
     * cancellation and completion, then checks that clicking the done message's action delivers
     * that action on tasks.actions.
     */
    @Test
    fun `a background task shows its progress, can be cancelled, and offers to open its instance when done`() = runBlocking {
        val tasks = services.tasks
        val gate = CompletableDeferred<Unit>()
        // Unconfined with UNDISPATCHED runs the collector up to its first suspension right here,
        // so it is already listening before the task is launched; messages without an action are
        // skipped, so only the completion notice ends it.
        val message = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { services.notifier.messages.first { it.action != null } }
        val action = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { tasks.actions.first() }

        // The gate holds the task after its progress report, so its running state can be read and
        // a second launch with the same key tried while it is still live.
        val job = tasks.launch("pack:1", TaskGroups.MODPACK, UiText.Raw("Install pack")) { progress ->
            progress.report(0.5f, UiText.Raw("mods"))
            gate.await()
            TaskDone(UiText.Raw("Pack ready"), TaskAction.OpenInstance("inst-1", UiText.Raw("Open")))
        }
        // Progress is reported from another coroutine, so the state is polled rather than read
        // once.
        eventually { tasks.tasks.value["pack:1"]?.fraction == 0.5f }
        assertEquals("mods", tasks.tasks.value.getValue("pack:1").stage?.resolve(Language.EN))
        // The same key while it runs is the same task.
        assertSame(job, tasks.launch("pack:1", TaskGroups.MODPACK, UiText.Raw("Install pack")) { null })

        // awaitCancellation never returns, so only the cancel call can end this job.
        val other = tasks.launch("pack:2", TaskGroups.MODPACK, UiText.Raw("Another pack")) { awaitCancellation() }
        eventually { "pack:2" in tasks.tasks.value }
        tasks.cancel("pack:2")
        other.join()
        assertTrue(other.isCancelled)

        // Releasing the gate lets pack:1 return its TaskDone; after the join the map is empty, so
        // a finished task leaves tasks.tasks.
        gate.complete(Unit)
        job.join()
        assertTrue(tasks.tasks.value.isEmpty())
        val shown = withTimeout(10.seconds) { message.await() }
        assertEquals("Pack ready", shown.text.resolve(Language.EN))
        // Clicking the notice's action must deliver an OpenInstance equal to the one the task
        // returned.
        assertNotNull(shown.action).onClick()
        assertEquals(TaskAction.OpenInstance("inst-1", UiText.Raw("Open")), withTimeout(10.seconds) { action.await() })
    }

    /**
     * Covers the beta gate, keyed replacement, the once flag, newest-first order, merging an
     * outside feed and marking everything read.
     */
    @Test
    fun `the inbox keeps notices while it is on, replaces repeated ones, merges outside feeds and marks all read`() = runBlocking {
        val inbox = services.inbox
        // With the NOTIFICATION_INBOX beta off, post returns null and nothing is stored.
        assertNull(inbox.post(InboxCategory.LAUNCHER, UiText.Raw("Off")))
        services.settings.update { it.copy(betaFeatures = it.betaFeatures + BetaFeature.NOTIFICATION_INBOX.id) }

        // Two posts with the same key leave a single notice holding the later text.
        inbox.post(InboxCategory.UPDATE, UiText.Raw("Update 1.1"), key = "launcher-update")
        inbox.post(InboxCategory.UPDATE, UiText.Raw("Update 1.2"), key = "launcher-update")
        // With once = true a key already present is refused: the call returns null and Update 1.2
        // stays.
        assertNull(inbox.post(InboxCategory.UPDATE, UiText.Raw("Again"), key = "launcher-update", once = true))
        inbox.post(InboxCategory.DOWNLOAD, UiText.Raw("Pack ready"), target = InboxTarget.Instance("inst-1"))
        // Newest first: the download notice, posted last, leads the list.
        assertEquals(listOf("Pack ready", "Update 1.2"), inbox.state.value.items.map { it.title })

        // Two outside items at times 1 and 2; friend is a kind the merge maps to a category, weird
        // is not, and only the first link is https.
        val source = Feed(
            ExternalInboxItem("n1", at = 1L, kind = "friend", title = "Hi", link = "https://example.com/hi"),
            ExternalInboxItem("n2", at = 2L, kind = "weird", title = "Click me", link = "http://example.com/"),
        )
        inbox.register(source)
        // As the bell merges them.
        val entries = InboxRules.merge(inbox.state.value.items, inbox.sources.value.map { it to (it as Feed).items.value })
        // Both local notices come first, then the outside items newer first: Click me at 2 before
        // Hi at 1.
        assertEquals(listOf("Pack ready", "Update 1.2", "Click me", "Hi"), entries.map { it.title })
        assertEquals(InboxCategory.FRIEND, entries.last().category)
        assertEquals(InboxTarget.Link("https://example.com/hi"), entries.last().target)
        // The unknown kind falls back to LAUNCHER and the plain http link gives no target.
        assertEquals(InboxCategory.LAUNCHER, entries[2].category)
        assertNull(entries[2].target)
        assertEquals(4, InboxRules.unreadEntries(entries))

        // Marks the local items read and calls the feed's markAllRead, which the counter shows
        // happens exactly once.
        markAllRead(inbox)
        assertTrue(inbox.state.value.items.all { it.read })
        assertEquals(1, source.allRead.get())
        // The inbox is saved to inbox.json at the data folder's root, and the surviving Update 1.2
        // notice is in it.
        assertTrue("Update 1.2" in root.resolve("inbox.json").readText())
    }

    /**
     * Four tasks run through a BackgroundTasks wired to the inbox recorder: a modpack success, a
     * content success, an export failure and an export ended by a TaskCancellation. Only two of
     * them reach the inbox.
     */
    @Test
    fun `finished tasks of the recorded groups reach the inbox, a failure without a link`() = runBlocking {
        services.settings.update { it.copy(betaFeatures = it.betaFeatures + BetaFeature.NOTIFICATION_INBOX.id) }
        // A separate BackgroundTasks on the same scope and notifier, with InboxTasks.recorder as
        // the hook that sees each finished task.
        val tasks = BackgroundTasks(services.scope, services.notifier, InboxTasks.recorder(services.inbox))
        tasks.launch("a", TaskGroups.MODPACK, UiText.Raw("Pack")) {
            TaskDone(UiText.Raw("Pack installed"), TaskAction.OpenInstance("inst-1", UiText.Raw("Open")))
        }.join()
        tasks.launch("b", TaskGroups.CONTENT, UiText.Raw("Mod")) { TaskDone(UiText.Raw("Mod added")) }.join()
        // error throws with the message disk full, which the failure notice's title must carry
        // along with the task title.
        tasks.launch("c", TaskGroups.EXPORT, UiText.Raw("Export")) { error("disk full") }.join()
        // Stopped implements TaskCancellation, so this ending is not recorded as a failure.
        tasks.launch("d", TaskGroups.EXPORT, UiText.Raw("Export again")) { throw Stopped() }.join()

        val items = services.inbox.state.value.items
        // Only the modpack success and the export failure are kept; the CONTENT success and the
        // cancelled export leave nothing.
        assertEquals(2, items.size)
        // The OpenInstance action becomes an Instance target with the same id.
        assertEquals(InboxTarget.Instance("inst-1"), items.single { it.title == "Pack installed" }.target)
        val failed = items.single { it.title != "Pack installed" }
        assertTrue("Export" in failed.title && "disk full" in failed.title, failed.title)
        assertNull(failed.target)
    }

    /**
     * Opens section and instance targets through InboxTargets, then checks that an unknown
     * instance, an unknown section and a Custom target change nothing.
     */
    @Test
    fun `an inbox target opens its section or instance, and a gone instance or unknown section opens nothing`() {
        val instance = services.instances.create(NewInstance("Box", "1.20.1"))
        // The context the shell gives features: the services, a navigator over every registered
        // feature, a shell controller and a window size.
        val context = FeatureContext(
            services, Navigator(FeatureRegistry.features(services)), ShellController(services, services.scope), WindowSizeClass.EXPANDED,
        )
        val navigator = context.navigator

        InboxTargets.open(context, InboxTarget.Section("modules"))
        assertEquals("modules", navigator.currentFeatureId)
        InboxTargets.open(context, InboxTarget.Instance(instance.id))
        assertEquals(instance.id, assertIs<InstanceDestination>(navigator.current).instanceId)

        // Starts again from modules; the canGoBack check at the end shows that none of the three
        // opens below pushed a destination.
        navigator.selectSection("modules")
        InboxTargets.open(context, InboxTarget.Instance("gone"))
        InboxTargets.open(context, InboxTarget.Section("no-such-section"))
        InboxTargets.open(context, InboxTarget.Custom("nobody-handles-this"))
        assertEquals("modules", navigator.currentFeatureId)
        assertTrue(!navigator.canGoBack)
    }

    /** P1-12: usage statistics reach the product API as Settings › Privacy previews them, and only when opted in. */
    @Test
    fun `usage statistics are sent as previewed when opted in, and nothing when opted out`(): Unit = Stubs.start().use { stubs ->
        // Only a packaged launcher sends; this run poses as one.
        System.setProperty("jpackage.app-path", root.resolve("Allavel").toString())
        // Every report the telemetry stub receives is gathered here and read after sendIfDue
        // returns.
        val received = TelemetryApi.of(stubs).reports
        try {
            val usage = services.usage
            // Started before any section is visited; the counts asserted below show that the visit
            // made while usage is disabled is not counted.
            UsageTelemetry.start(services)
            val navigator = Navigator(FeatureRegistry.features(services))
            usage.setEnabled(false)
            navigator.selectSection("modules")
            // Opted out, there is nothing to send and sendIfDue reports false.
            assertEquals(false, runBlocking { usage.sendIfDue() })

            usage.setEnabled(true)
            // One visit to modules and two to settings give the counts the report must carry.
            navigator.selectSection("modules")
            navigator.selectSection("settings")
            navigator.selectSection("settings")
            // The preview is taken before sending and must parse to exactly the one report the
            // stub received.
            val preview = usage.preview()
            assertTrue(runBlocking { usage.sendIfDue() })
            assertEquals(listOf(Json.parseToJsonElement(preview)), received.toList())
            assertEquals("{\"modules\":1,\"settings\":2}", received.single()["features"].toString())
            // The switch the Privacy note names is the one the code reads.
            assertTrue("-Dallavel.telemetry=false" in UsageStrings.killed.resolve(Language.EN))
            // Setting the JVM property named in the Privacy note makes killed true and active
            // false.
            System.setProperty("allavel.telemetry", "false")
            assertTrue(usage.killed() && !usage.active())
        } finally {
            // Both properties are cleared even when an assertion fails, so later tests in the same
            // JVM neither pose as a packaged launcher nor run with telemetry killed.
            System.clearProperty("jpackage.app-path")
            System.clearProperty("allavel.telemetry")
        }
    }

    /**
     * An exception a task body can throw to stop; as a TaskCancellation carrying uiText it ends
     * the task without counting as a failure.
     */
    private class Stopped : Exception(), TaskCancellation {
        override val uiText: UiText = UiText.Raw("Stopped")
    }

    /** An outside feed of notices, as a server's notifications would be registered. */
    private class Feed(vararg initial: ExternalInboxItem) : InboxSource {
        override val id = "server"
        /**
         * Seeded from the vararg items; markAllRead replaces the list with read copies.
         */
        override val items = MutableStateFlow(initial.toList())
        /**
         * Counts markAllRead calls so the test can check that the inbox makes exactly one.
         */
        val allRead = AtomicInteger()
        override suspend fun markRead(ids: List<String>) {}
        override suspend fun markAllRead() {
            allRead.incrementAndGet()
            items.value = items.value.map { it.copy(read = true) }
        }
    }

    /**
     * Polls the condition every 50 ms and fails the test with a timeout after 20 seconds; the
     * condition runs on the test coroutine, so it should only read state.
     */
    private suspend fun eventually(condition: () -> Boolean) =
        withTimeout(20.seconds) { while (!condition()) delay(50) }
}
