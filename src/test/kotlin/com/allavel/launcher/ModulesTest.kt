/*
 * Drives the module system end to end against a stub market. Each test builds module zips in
 * memory, publishes them, and then goes through `services.modules` to browse, install, run,
 * confirm host calls, follow deep links, load developer folders, and run the bundled allavel-ai
 * module. `AppServices` is created lazily under the injected temp directory, and `cleanUp` closes
 * it, the stubs and the shared dev-consent queue after each test. The helpers at the bottom wait
 * on the runtimes `StateFlow` with timeouts, so a stuck activation fails the test instead of
 * hanging it.
 */
package com.allavel.launcher

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.FeatureRegistry
import com.allavel.launcher.features.modules.DevConsentRequest
import com.allavel.launcher.features.modules.DevConsentRequests
import com.allavel.launcher.features.modules.InstalledRow
import com.allavel.launcher.features.modules.ModuleDetailDestination
import com.allavel.launcher.features.modules.ModulesScreenDeepLinkCollector
import com.allavel.launcher.features.modules.ModulesUiState
import com.allavel.launcher.features.modules.ai.AgentChatSurface
import com.allavel.launcher.features.modules.ai.AllavelAiExtension
import com.allavel.launcher.features.modules.ai.Approval
import com.allavel.launcher.features.modules.ai.AssistantChatEntry
import com.allavel.launcher.features.modules.ai.ToolChatEntry
import com.allavel.launcher.features.modules.ai.ToolStatus
import com.allavel.launcher.features.modules.browseTabLoadMore
import com.allavel.launcher.features.modules.browseTabSearchLoad
import com.allavel.launcher.features.modules.install.InstalledModule
import com.allavel.launcher.features.modules.loadUnpackedAndNotify
import com.allavel.launcher.features.modules.moduleSections
import com.allavel.launcher.features.modules.runDevConsentAccept
import com.allavel.launcher.features.modules.runtime.ButtonNode
import com.allavel.launcher.features.modules.runtime.ChatNode
import com.allavel.launcher.features.modules.runtime.ConfirmDecision
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.features.modules.runtime.ModuleState
import com.allavel.launcher.features.modules.runtime.TextNode
import com.allavel.launcher.features.modules.setModuleEnabled
import com.allavel.launcher.features.modules.uninstallModule
import com.allavel.launcher.features.modules.unloadDevModule
import com.allavel.launcher.features.modules.validateLoadFolder
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.ui.shell.Navigator
import com.allavel.launcher.ui.shell.openDeepLink
import com.allavel.stubs.ModulesMarket
import com.allavel.stubs.Stubs
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.renderComposeScene
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.addAll
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.jupiter.api.io.TempDir

/**
 * P11-01..P11-08 (modules): the market stand-in holds module packages built here (a module.json and a
 * main.js zipped at run time); the launcher browses, installs and runs them through `services.modules`,
 * with the services joined as main joins them.
 */
class ModulesTest {
    /**
     * JUnit injects this directory after the instance's field initializers have run, which is why
     * the services below must not be built at construction.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Each test instance starts its own stub servers, and `cleanUp` closes them, so published
     * modules never carry over between tests.
     */
    private val stubs = Stubs.start()
    /**
     * Tests publish packages here, mark owners online, swap the bytes a version serves, and read
     * `downloaded` to see whether anything was fetched.
     */
    private val market = ModulesMarket.of(stubs)
    /**
     * The lazy wrapper delays `root.resolve` until first use, after injection; the same `data`
     * directory is reopened by the restart test to see persisted state.
     */
    private val servicesLazy = lazy { AppServices(LauncherPaths(root.resolve("data")).ensureCreated()) }
    private val services by servicesLazy
    /**
     * A getter rather than a stored value, so reading `manager` goes through the lazy services
     * instead of forcing them during construction.
     */
    private val manager get() = services.modules

    /**
     * Closes services only if a test built them, so cleanup never creates a fresh `AppServices`
     * just to close it; `DevConsentRequests` is a shared object whose queued request would
     * otherwise be seen by the next test.
     */
    @AfterTest
    fun cleanUp() {
        if (servicesLazy.isInitialized()) services.close()
        stubs.close()
        DevConsentRequests.clear()
    }

    @Test
    fun `the market lists, searches, filters and pages its modules with their owners' presence`() = runBlocking {
        // Three named modules over three categories and two owners; the search and category
        // filters below are checked against these.
        market.publish(moduleZip("sky-tools", name = "Sky Tools"), category = "utility", owner = "owner-a")
        market.publish(moduleZip("sky-maps", name = "Sky Maps"), category = "worlds", owner = "owner-b")
        market.publish(moduleZip("fps-boost", name = "FPS Boost"), category = "performance", owner = "owner-a")
        (1..25).forEach { market.publish(moduleZip("pack-%02d".format(it), name = "Pack $it"), owner = "owner-c") }
        // Only owner-b is online, so the presence map for the "sky" results reads owner-a false
        // and owner-b true.
        market.online += "owner-b"

        // As the Browse tab loads: its state holders, then the manager's market client.
        val ui = ModulesUiState()
        // These holders mirror the Browse tab's Compose state, and `browseTabSearchLoad` writes
        // its results into them.
        val loading = mutableStateOf(false)
        val error = mutableStateOf<UiText?>(null)
        val page = mutableStateOf(0)
        val items = mutableStateOf(emptyList<com.allavel.launcher.features.modules.market.MarketModule>())
        val total = mutableStateOf(0)
        val live = mutableStateOf(emptyMap<String, Boolean>())
        // A local function, so each call searches with whatever query, category and sort `ui`
        // holds at that moment.
        suspend fun search() = browseTabSearchLoad(ui, manager, loading, error, page, items, total, live)

        ui.query = "sky"
        search()
        assertNull(error.value)
        assertEquals(setOf("sky-tools", "sky-maps"), items.value.map { it.slug }.toSet())
        assertEquals(2, total.value)
        // The presence map covers only the owners of the listed modules, so owner-c, who has no
        // "sky" module, is absent.
        assertEquals(mapOf("owner-a" to false, "owner-b" to true), live.value)

        // The category narrows the still-active "sky" query, leaving sky-maps as the one module in
        // "worlds".
        ui.category = "worlds"
        search()
        assertEquals(listOf("sky-maps"), items.value.map { it.slug })

        // Everything, newest first, one page of 24 and then the rest.
        ui.query = ""
        ui.category = null
        // With no query or category and "new" ordering, every module is listed, most recently
        // published first.
        ui.sort = "new"
        search()
        // 3 named plus 25 packs gives 28, while the first load holds one page of 24.
        assertEquals(28, total.value)
        assertEquals(24, items.value.size)
        // pack-25 was published last, so it heads the newest-first order.
        assertEquals("pack-25", items.value.first().slug)
        // Loads the next page into the same holders; `page` goes from 1 to 2 here, so it counts
        // the pages loaded.
        browseTabLoadMore(manager, ui, context(), loading, page, items, total)
        assertEquals(2, page.value)
        // 24 + 4 slugs with no repeats shows the second page appended the remaining four without
        // overlap.
        assertEquals(28, items.value.map { it.slug }.distinct().size)

        // The detail page reads one module with its versions.
        val detail = assertNotNull(manager.market.module("sky-maps"))
        assertEquals("Sky Maps", detail.name)
        assertEquals(listOf("1.0.0"), detail.versions.map { it.version })
        // An unknown slug returns null rather than throwing.
        assertNull(manager.market.module("no-such-module"))
    }

    @Test
    fun `a market module installs after its checksum is checked, updates, and altered bytes are refused`() = runBlocking {
        // Declaring a permission makes the prepared install report that consent is needed.
        val zip = moduleZip("hello-mod", permissions = listOf("storage"))
        market.publish(zip)
        val prepared = manager.prepareInstall("hello-mod")
        assertTrue(prepared.needsConsent)
        // The prepared install carries the SHA-256 of the exact published zip bytes.
        assertEquals(ModulesMarket.sha256(zip), prepared.sha256)
        // Completes without any consent step in between; the entry is enabled and not official for
        // a market package.
        val entry = manager.completeInstall(prepared)
        assertTrue(entry.enabled)
        assertFalse(entry.official)
        // Files unpack under `<slug>/<version>/` inside `modulesDir`.
        assertTrue(manager.modulesDir.resolve("hello-mod/1.0.0/main.js").exists())
        assertEquals(ModuleState.Active, active("hello-mod").state.value)

        // An update that asks for one more permission.
        market.publish(moduleZip("hello-mod", version = "1.1.0", permissions = listOf("storage", "notifications")))
        // Publishing 1.1.0 makes the market offer it as an update over the installed 1.0.0.
        assertEquals("1.1.0", manager.availableUpdate("hello-mod")?.version)
        val update = manager.prepareInstall("hello-mod")
        // {storage, notifications} minus the installed {storage} leaves only notifications as
        // newly requested.
        assertEquals(setOf("notifications"), update.addedPermissions)
        manager.completeInstall(update)
        assertEquals("1.1.0", manager.registry.get("hello-mod")?.version)
        // After the update, the 1.0.0 directory is gone and only 1.1.0 remains.
        assertFalse(manager.modulesDir.resolve("hello-mod/1.0.0").exists())
        assertTrue(manager.modulesDir.resolve("hello-mod/1.1.0/module.json").exists())

        // The server now serves other bytes than the ones it listed.
        market.publish(moduleZip("bad-mod"))
        // The listing keeps the checksum of the first zip, but the download now serves different
        // bytes for 1.0.0.
        market.replacePackage("bad-mod", "1.0.0", moduleZip("bad-mod", main = "function activate(ctx) { /* altered */ }"))
        // The mismatch is caught during `prepareInstall` and reported as a `UserFacingException`.
        val refused = assertFailsWith<UserFacingException> { manager.prepareInstall("bad-mod") }
        assertTrue("does not match the SHA-256" in refused.message.orEmpty(), refused.message)
        // A refused package leaves neither a registry entry nor a directory behind.
        assertNull(manager.registry.get("bad-mod"))
        assertFalse(manager.modulesDir.resolve("bad-mod").exists())
    }

    @Test
    fun `an installed module is disabled across a restart, enabled again and uninstalled`() = runBlocking {
        market.publish(moduleZip("quiet-mod"))
        installFromMarket("quiet-mod")
        active("quiet-mod")
        // Builds by hand the row that the installed list would pass to the UI actions below.
        val row = InstalledRow("quiet-mod", "Module quiet-mod", "1.0.0", manager.registry.get("quiet-mod"), null)
        // Disabling stops the runtime and persists `enabled = false` in the registry.
        setModuleEnabled(manager, row, false)
        assertNull(manager.runtimes.value["quiet-mod"])
        assertEquals(false, manager.registry.get("quiet-mod")?.enabled)

        // The next start of the launcher leaves the disabled module stopped.
        val next = AppServices(LauncherPaths(root.resolve("data")).ensureCreated())
        // A second `AppServices` over the same data directory acts as the next launch;
        // `try`/`finally` closes it even if an assertion fails, while the first instance is closed
        // by `cleanUp`.
        try {
            assertEquals(false, next.modules.registry.get("quiet-mod")?.enabled)
            assertNull(next.modules.runtimes.value["quiet-mod"])
            // Re-enabling on the new services starts the module again.
            setModuleEnabled(next.modules, row, true)
            assertEquals(ModuleState.Active, awaitActive(next.modules.runtimes, "quiet-mod").state.value)
            // Uninstall clears the registry entry, the runtime and the module's directory.
            uninstallModule(next.modules, row, context(next))
            assertNull(next.modules.registry.get("quiet-mod"))
            assertNull(next.modules.runtimes.value["quiet-mod"])
            assertFalse(next.modules.modulesDir.resolve("quiet-mod").exists())
        } finally {
            next.close()
        }
    }

    @Test
    fun `a module's page shows in the sidebar and its button runs the module's handler`() = runBlocking {
        // The `COUNTER` script renders a text node and a button, and saves the count through
        // storage.
        market.publish(moduleZip("counter", permissions = listOf("storage"), main = COUNTER))
        installFromMarket("counter")
        val runtime = active("counter")
        // Putting the module in the sidebar makes `moduleSections` produce a section for it, which
        // the navigator exposes as `addon-<slug>`.
        manager.setInSidebar("counter", true)
        val navigator = Navigator(FeatureRegistry.features(services))
        navigator.setRuntimeSections(moduleSections(manager.registry.state.value))
        assertEquals("Module counter", navigator.feature("addon-counter")?.label(com.allavel.launcher.i18n.Language.EN))

        // `activate` has already rendered, so the page holds "Clicked 0" followed by the button.
        val page = assertNotNull(runtime.page.value)
        assertEquals("Clicked 0", (page.children[0] as TextNode).text)
        val button = page.children[1] as ButtonNode
        // `dispatch` runs the handler asynchronously and calls the callback when it ends, so the
        // test blocks on a latch for up to 20 s.
        val done = CountDownLatch(1)
        runtime.dispatch(button.onClick, emptyList()) { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        // The click handler increments, stores and re-renders, replacing the page value with
        // "Clicked 1".
        assertEquals("Clicked 1", (runtime.page.value!!.children[0] as TextNode).text)
        // JavaScript numbers are doubles, so the stored count reads back as 1.0.
        assertEquals(1.0, runtime.storage["count"]?.jsonPrimitive?.double)
        // Storage is persisted to `storage.json` in the module's own directory.
        assertTrue("\"count\"" in manager.modulesDir.resolve("counter/storage.json").readText())
    }

    @Test
    fun `a host call that needs confirmation waits for the user, and a denial is honoured`() = runBlocking {
        val instance = services.instances.create(NewInstance("Box", "1.20.1"))
        // A thread-safe list, because the deep-link handler may run on a thread other than the
        // test's.
        val opened = CopyOnWriteArrayList<URI>()
        services.deepLinks.register("open") { opened += it }
        // The writer script tries two writes during `activate`, and `instances.write` needs the
        // user's confirmation for each.
        market.publish(moduleZip("writer", permissions = listOf("instances.read", "instances.write"), main = writer(instance.id)))
        installFromMarket("writer")

        // The first write blocks in the broker, so exactly one confirmation is pending until it is
        // answered.
        val first = withTimeout(30.seconds) { manager.broker.pending.first { it.isNotEmpty() } }.single()
        assertEquals("writer", first.request.moduleId)
        assertEquals("instances.write", first.request.permission)
        val config = services.instances.gameDir(instance.id).resolve("config")
        // Nothing is written while the question is open.
        assertFalse(config.resolve("first.txt").exists())
        // No Modules window is open to answer it, so the launcher is asked to open one.
        eventually { opened.any { it.path == "/modules" } }

        // Allowing lets the first write finish and the script moves on to the second, which raises
        // a new question.
        manager.broker.answer(first.id, ConfirmDecision.ALLOW)
        // Waits for a request whose id differs from the answered one, so a stale listing of the
        // first is not taken for the second.
        val second = withTimeout(30.seconds) { manager.broker.pending.first { p -> p.any { it.id != first.id } } }.single()
        manager.broker.answer(second.id, ConfirmDecision.DENY)

        val runtime = active("writer")
        assertEquals("hello", config.resolve("first.txt").readText())
        assertFalse(config.resolve("second.txt").exists())
        // The denial reaches the script as an exception whose `code` the script logs, and
        // activation still ends `Active` because the script catches it.
        assertTrue(runtime.log.snapshot().any { it.message == "second.txt: user_denied" }, runtime.log.snapshot().toString())
    }

    @Test
    fun `an always-allow grant skips the question until revoked, and an undeclared permission is refused unasked`() = runBlocking {
        val instance = services.instances.create(NewInstance("Box", "1.20.1"))
        market.publish(moduleZip("writer", permissions = listOf("instances.read", "instances.write"), main = writer(instance.id)))
        // The reader runs the same writing script but declares only `instances.read`.
        market.publish(moduleZip("reader", permissions = listOf("instances.read"), main = writer(instance.id)))

        installFromMarket("writer")
        val asked = withTimeout(30.seconds) { manager.broker.pending.first { it.isNotEmpty() } }.single()
        // `ALLOW_ALWAYS` answers this question and persists the grant in the registry's
        // `alwaysAllow` set.
        manager.broker.answer(asked.id, ConfirmDecision.ALLOW_ALWAYS)
        val writer = active("writer")
        // The second write went through without a question.
        assertTrue(writer.log.snapshot().any { it.message == "wrote second.txt" }, writer.log.snapshot().toString())
        assertEquals(setOf("instances.write"), manager.registry.get("writer")?.alwaysAllow)

        // Revoking and restarting re-runs `activate`, so both writes ask again; each is denied.
        manager.revokeAlwaysAllow("writer", "instances.write")
        manager.restart("writer")
        val again = withTimeout(30.seconds) { manager.broker.pending.first { it.isNotEmpty() } }.single()
        manager.broker.answer(again.id, ConfirmDecision.DENY)
        // Answers the second write's question, again picked by an id different from the first.
        manager.broker.answer(withTimeout(30.seconds) { manager.broker.pending.first { p -> p.any { it.id != again.id } } }.single().id, ConfirmDecision.DENY)
        active("writer")

        // A module that did not declare instances.write is refused before anyone is asked.
        installFromMarket("reader")
        val reader = active("reader")
        // An undeclared permission fails with `permission_denied` instead of `user_denied`.
        assertTrue(reader.log.snapshot().any { it.message == "first.txt: permission_denied" }, reader.log.snapshot().toString())
        // No question was queued for the reader.
        assertTrue(manager.broker.pending.value.isEmpty())
    }

    @Test
    fun `a module link opens the Modules section and then the module's page`() = runBlocking {
        // The context's navigator is the one both the link handler and the screen collector act
        // on.
        val context = context()
        val navigator = context.navigator
        // As the shell registers its link handler once the window is composed, and the Modules screen, while on
        // screen, collects pending links: both run on the one UI thread.
        val thread = Dispatchers.Default.limitedParallelism(1)
        val ui = CoroutineScope(thread)
        // The handler only launches onto the UI scope, so a dispatch returns before the navigation
        // happens.
        services.deepLinks.register("open") { uri -> ui.launch { openDeepLink(uri, navigator, services) } }
        manager.start()
        // Stands in for the Modules screen being on screen, consuming pending module links.
        ui.launch { manager.pendingDeepLink.collect(ModulesScreenDeepLinkCollector(manager, context)) }
        withContext(thread) {}
        // map-tools is not published in this test, so the detail page opens from a well-formed id
        // alone.
        for (id in listOf("sky-tools", "map-tools")) {
            services.deepLinks.dispatch("allavel://module/$id")
            withContext(thread) {}
            assertEquals("modules", navigator.currentFeatureId)
            assertEquals(id, assertIs<ModuleDetailDestination>(navigator.current).slug)
            // The collector consumes the link, leaving nothing pending.
            assertNull(manager.pendingDeepLink.value)
        }
        // Cancels the UI scope, so no collector or handler coroutine runs for the rest of the
        // test.
        ui.cancel()

        // A link whose id no module can have opens nothing.
        navigator.selectSection("library")
        // An id with capitals and an underscore is rejected before it is stored as pending.
        services.deepLinks.dispatch("allavel://module/Not_A_Module")
        assertNull(manager.pendingDeepLink.value)
        assertEquals("library", navigator.currentFeatureId)
    }

    @Test
    fun `an unpacked folder loads in developer mode after consent, hot-reloads and unloads`() = runBlocking {
        // Loading unpacked folders needs developer mode and the module SDK beta flag; auto-reload
        // enables the folder watcher used below.
        services.settings.update {
            it.copy(developerMode = true, autoReloadModules = true, betaFeatures = it.betaFeatures + BetaFeature.MODULE_SDK.id)
        }
        val folder = root.resolve("my-module")
        // The folder starts from the same package layout the market uses, with a page showing
        // "v1".
        unpack(moduleZip("dev-mod", main = page("v1")), folder)

        // As the developer tools load a folder: validate, ask for consent, load on accept.
        val pkg = validateLoadFolder(services, folder)
        // The request holds the load to run on acceptance, and `isLoad` marks it as a first load
        // rather than a reload.
        DevConsentRequests.request(
            DevConsentRequest(pkg.manifest, pkg.manifest.permissions.toSet(), isLoad = true) {
                loadUnpackedAndNotify(services, folder, pkg)
            },
        )
        // Accepting runs the queued load; the request is cleared afterward so it cannot be
        // accepted twice.
        runDevConsentAccept(assertNotNull(DevConsentRequests.current.value), services)
        DevConsentRequests.clear()
        val runtime = active("dev-mod")
        assertTrue(runtime.source.dev)
        // `toRealPath` resolves links in the temp path, matching the resolved directory the
        // runtime records.
        assertEquals(folder.toRealPath(), runtime.source.dir)
        assertEquals("v1", (runtime.page.value!!.children[0] as TextNode).text)
        // Developer modules run without a registry entry.
        assertNull(manager.registry.get("dev-mod"))

        // A change to the folder reloads it (once its watcher is in place).
        delay(1_000)
        // Rewriting `main.js` triggers a reload that re-renders the page with "v2".
        folder.resolve("main.js").writeText(page("v2"))
        eventually { (manager.runtimes.value["dev-mod"]?.page?.value?.children?.firstOrNull() as? TextNode)?.text == "v2" }

        // A reload that adds a permission waits for consent; the running module keeps its permissions.
        folder.resolve("module.json").writeText(manifest("dev-mod", "1.0.0", listOf("storage")).toString())
        // Adding `storage` to the manifest makes the reload wait for a new consent request.
        val request = withTimeout(20.seconds) { DevConsentRequests.current.first { it != null } }!!
        assertFalse(request.isLoad)
        assertEquals(setOf("storage"), request.added)
        // Until consent is given, the running module keeps its empty permission list.
        assertEquals(emptyList<String>(), manager.runtimes.value.getValue("dev-mod").manifest.permissions)
        runDevConsentAccept(request, services)
        assertEquals(listOf("storage"), manager.runtimes.value.getValue("dev-mod").manifest.permissions)

        // Unloading removes both the runtime and the developer-module entry.
        unloadDevModule(services, manager.devModules.value.getValue("dev-mod"))
        assertNull(manager.runtimes.value["dev-mod"])
        assertTrue(manager.devModules.value.isEmpty())
    }

    @Test
    fun `the bundled Enzica module installs from the launcher itself and asks for sign-in to chat`() = runBlocking {
        // The chat later lists this instance by label.
        services.instances.create(NewInstance("Modded", "1.20.1"))
        // The allavel-ai module comes from the launcher's bundle, not the market, and is marked
        // official.
        val prepared = manager.prepareInstall("allavel-ai")
        assertTrue(prepared.fromBundle)
        assertTrue(prepared.official)
        val entry = manager.completeInstall(prepared)
        assertTrue(entry.official)
        // The stub market recorded no downloads.
        assertTrue(market.downloaded.isEmpty())

        val runtime = active("allavel-ai")
        assertTrue(runtime.source.official)
        // Only an official runtime gets the Kotlin-side extension object.
        assertIs<AllavelAiExtension>(runtime.official)
        // The module's section is listed first among the runtime sections.
        assertEquals("enzica", moduleSections(manager.registry.state.value).first().id)
        // The page is a single chat node whose instance choices come from the launcher's
        // instances.
        val chat = runtime.page.value!!.children.single() as ChatNode
        assertEquals(listOf("Modded"), chat.instances.map { it.label })

        // Not signed in to an Allavel account: the agent's model call is refused before any request.
        val done = CountDownLatch(1)
        // Sends one chat message; the callback fires when the turn has ended.
        runtime.dispatch(chat.onSend, listOf("My game crashes on start")) { done.countDown() }
        assertTrue(done.await(30, TimeUnit.SECONDS))
        // Without an account session, the model call fails with `not_signed_in` in the module log.
        assertTrue(runtime.log.snapshot().any { "not_signed_in" in it.message }, runtime.log.snapshot().toString())
    }

    /** P11-08: an Enzica turn reads the launcher's instances through its tool; a mod change waits for the user unless YOLO is on. */
    @Test
    fun `P11-08 Enzica lists the instances through its tool, and disabling a mod asks first unless YOLO is on`(): Unit = runBlocking {
        // The user signs in to an Allavel account: registers, then fills in the form in the browser the launcher opens.
        val browser = java.net.http.HttpClient.newBuilder().followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build()
        // Posts a body with the given content type and ignores the response, following redirects
        // like a browser.
        fun post(url: String, type: String, body: String) = browser.send(
            java.net.http.HttpRequest.newBuilder(URI(url)).header("Content-Type", type).POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(),
            java.net.http.HttpResponse.BodyHandlers.discarding(),
        )
        // Creates the account on the stub API that sign-in then uses.
        post("${stubs.url("api")}/v1/auth/register", "application/json", """{"email":"p@example.org","password":"correct horse","name":"P"}""")
        // `signIn` passes the URL it would open; the callback posts the login form there in place
        // of the user.
        services.allavel.signIn { url -> post(url, "application/x-www-form-urlencoded", "email=p%40example.org&password=correct+horse") }

        val modded = services.instances.create(NewInstance("Modded", "1.20.1"))
        services.instances.create(NewInstance("Vanilla", "1.21"))
        val mods = Files.createDirectories(services.instances.gameDir(modded.id).resolve("mods"))
        // Each jar carries a minimal `fabric.mod.json` with its mod id, so the instance holds two
        // mods.
        for (id in listOf("badmod", "other")) ZipOutputStream(Files.newOutputStream(mods.resolve("$id.jar"))).use { z ->
            z.putNextEntry(ZipEntry("fabric.mod.json"))
            z.write("""{"schemaVersion":1,"id":"$id","version":"1.0"}""".toByteArray())
        }
        manager.completeInstall(manager.prepareInstall("allavel-ai"))
        val runtime = active("allavel-ai")
        val agent = assertIs<AllavelAiExtension>(runtime.official)
        val chat = runtime.page.value!!.children.single() as ChatNode
        // The chat starts on the Modded instance, the first one created.
        assertEquals(modded.id, chat.instanceId)
        // Starts a turn and returns a latch that opens when it ends.
        fun send(text: String) = CountDownLatch(1).also { done -> runtime.dispatch(chat.onSend, listOf(text)) { done.countDown() } }
        // The latest transcript entry for the named tool.
        fun tool(name: String) = agent.session.entries.value.filterIsInstance<ToolChatEntry>().last { it.tool == name }
        // The text of the final assistant entry, which the test reads after a turn ends.
        fun reply() = (agent.session.entries.value.last() as AssistantChatEntry).content

        assertTrue(send("Which instances do I have?").await(30, TimeUnit.SECONDS))
        // The question is answered through the `list_instances` tool, which finished.
        assertEquals(ToolStatus.DONE, tool("list_instances").status)
        assertEquals("You have 2 instances: Modded (Minecraft 1.20.1, vanilla), Vanilla (Minecraft 1.21, vanilla).", reply())

        // The change waits for the user; a refusal leaves the mod as it was and the model is told so.
        val turn = send("Please disable badmod.jar")
        // The `disable_mod` call pauses with a tool entry awaiting approval, and the turn stays
        // open.
        val asked = withTimeout(30.seconds) { agent.session.entries.first { e -> e.any { it is ToolChatEntry && it.status == ToolStatus.AWAITING_APPROVAL } } }
        // The jar is untouched while the approval is pending.
        assertTrue(mods.resolve("badmod.jar").exists())
        // Denies the exact entry that is waiting, matched by its status.
        agent.session.answer(asked.filterIsInstance<ToolChatEntry>().single { it.status == ToolStatus.AWAITING_APPROVAL }.id, Approval.DENY)
        assertTrue(turn.await(30, TimeUnit.SECONDS))
        assertEquals(ToolStatus.DENIED, tool("disable_mod").status)
        assertEquals("All right, I did not run disable_mod.", reply())
        // The denial leaves the jar's name as it was.
        assertTrue(mods.resolve("badmod.jar").exists())

        // With YOLO on, the same request runs without a question.
        agent.setYolo(true)
        // With YOLO on, the same request ends without any approval step.
        assertTrue(send("Please disable badmod.jar").await(30, TimeUnit.SECONDS))
        assertTrue(tool("disable_mod").approved)
        assertEquals("Done: badmod.jar.disabled is disabled.", reply())
        // Disabling renames the jar to `.disabled` and leaves the other mod alone.
        assertTrue(mods.resolve("badmod.jar.disabled").exists())
        assertTrue(mods.resolve("other.jar").exists())
        // The chat surface draws this transcript, one list row per entry.
        renderComposeScene(900, 900) { AgentChatSurface(chat, runtime, agent, services) }
    }

    @Test
    fun `the market refuses unknown and too-new modules and unsafe packages, and altered official files lose their trust`() = runBlocking {
        // A slug the market doesn't know fails with "does not exist".
        assertTrue("does not exist" in assertFailsWith<UserFacingException> { manager.prepareInstall("ghost") }.message.orEmpty())

        // A manifest requiring a much newer launcher is refused with the required version in the
        // message.
        market.publish(moduleZip("future-mod", minLauncher = "99.0.0"))
        assertTrue("requires Allavel Launcher 99.0.0" in assertFailsWith<UserFacingException> { manager.prepareInstall("future-mod") }.message.orEmpty())

        // An entry path that climbs out of the module directory is refused as unsafe.
        market.publish(moduleZip("sneaky-mod", extra = mapOf("../escape.js" to "x")))
        assertTrue("Unsafe path" in assertFailsWith<UserFacingException> { manager.prepareInstall("sneaky-mod") }.message.orEmpty())
        // None of the three refused installs left a registry entry.
        assertTrue(manager.registry.modules.isEmpty())

        // The official module whose installed files no longer match the launcher's pins runs untrusted,
        // without the official-only chat, so its page fails to build.
        manager.completeInstall(manager.prepareInstall("allavel-ai"))
        // Unmodified, the official module activates normally.
        active("allavel-ai")
        val main = manager.installedDir(manager.registry.get("allavel-ai")!!).resolve("main.js")
        // Appending a line changes `main.js`, so its hash no longer matches what the launcher
        // expects for official files.
        main.writeText(main.readText() + "\n// edited\n")
        // On restart the module loses official status and its extension, and activation ends
        // `Errored`.
        manager.restart("allavel-ai")
        // Uses `awaitSettled`, because `active` would fail on the expected error state.
        val runtime = awaitSettled(manager.runtimes, "allavel-ai")
        assertFalse(runtime.source.official)
        assertNull(runtime.official)
        assertIs<ModuleState.Errored>(runtime.state.value)
    }

    @Test
    fun `a module whose script never returns is stopped by its budget and marked failed`() = runBlocking {
        // `activate` never returns, so only the runtime's execution budget ends it.
        market.publish(moduleZip("spinner", main = "function activate(ctx) { while (true) {} }"))
        installFromMarket("spinner")
        val state = awaitSettled(manager.runtimes, "spinner").state.value
        assertEquals("budget_exceeded", assertIs<ModuleState.Errored>(state).code)
        // A budget failure marks the runtime errored but does not disable the module in the
        // registry.
        assertTrue(manager.registry.get("spinner")!!.enabled)
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** Waits up to 20 s for [condition], looking every 50 ms. */
    private suspend fun eventually(condition: () -> Boolean) =
        withTimeout(20.seconds) { while (!condition()) delay(50) }

    /**
     * Prepares and completes with no consent step between, so declared permissions are granted as
     * published.
     */
    private suspend fun installFromMarket(slug: String): InstalledModule = manager.completeInstall(manager.prepareInstall(slug))

    /**
     * Fails the test if the module's activation ends in an error.
     */
    private suspend fun active(id: String): ModuleRuntime = awaitActive(manager.runtimes, id)

    /**
     * Takes the runtimes flow as a parameter, so the restart test can wait on a second services
     * instance.
     */
    private suspend fun awaitActive(runtimes: StateFlow<Map<String, ModuleRuntime>>, id: String): ModuleRuntime =
        awaitSettled(runtimes, id).also { assertEquals(ModuleState.Active, it.state.value) }

    /** The runtime of [id] once its activation has ended, either way. */
    private suspend fun awaitSettled(runtimes: StateFlow<Map<String, ModuleRuntime>>, id: String): ModuleRuntime =
        withTimeout(30.seconds) {
            // Suspends until the map holds a runtime for `id`.
            val runtime = runtimes.first { it[id] != null }.getValue(id)
            // Waits for either outcome, so an `Errored` state returns here instead of timing out.
            runtime.state.first { it == ModuleState.Active || it is ModuleState.Errored }
            runtime
        }

    /**
     * The services argument lets the restart test build a context for its second instance.
     */
    private fun context(s: AppServices = services) = shellContext(s)

    /**
     * The manifest fields a package carries; `permissions` and `minLauncher` are the values tests
     * vary.
     */
    private fun manifest(id: String, version: String, permissions: List<String>, minLauncher: String = "0.0.0-dev", name: String = "Module $id") =
        buildJsonObject {
            put("id", id)
            put("name", name)
            put("version", version)
            put("description", "A test module")
            put("author", "Tester")
            put("main", "main.js")
            putJsonArray("permissions") { addAll(permissions) }
            put("minLauncher", minLauncher)
        }

    /**
     * Builds a package as bytes: `module.json` plus `main.js`, then any extra entries.
     */
    private fun moduleZip(
        id: String,
        version: String = "1.0.0",
        permissions: List<String> = emptyList(),
        main: String = "function activate(ctx) {}",
        name: String = "Module $id",
        minLauncher: String = "0.0.0-dev",
        extra: Map<String, String> = emptyMap(),
    ): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val files = mapOf("module.json" to manifest(id, version, permissions, minLauncher, name).toString(), "main.js" to main) + extra
            for ((path, text) in files) {
                // A fixed entry time keeps the bytes, and so the SHA-256, independent of when the
                // zip is built.
                zip.putNextEntry(ZipEntry(path).apply { time = 0L })
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        // Returns the bytes only after `use` has closed the zip stream and written the central
        // directory.
        return out.toByteArray()
    }

    private fun unpack(zip: ByteArray, folder: Path) {
        // Writes each entry under `folder`, recreating the package as a developer folder.
        java.util.zip.ZipInputStream(zip.inputStream()).use { input ->
            while (true) {
                // `nextEntry` returns null after the last entry, which ends the loop.
                val e = input.nextEntry ?: break
                // Creates parent directories first so nested entry paths can be written.
                Files.createDirectories(folder.resolve(e.name).parent)
                // `readBytes` reads only the current entry, up to its end.
                Files.write(folder.resolve(e.name), input.readBytes())
            }
        }
    }

    /**
     * A `main.js` whose page's first child is a text node showing `text`, used to tell one reload
     * from another.
     */
    private fun page(text: String) =
        """function activate(ctx) { allavel.ui.render({ type: "page", title: "Dev", children: [{ type: "text", text: "$text" }] }); }"""

    /** Writes two files into the instance in activate(), logging what each attempt gave. */
    private fun writer(instanceId: String) = """
        function attempt(path) {
          try { allavel.instances.writeFile("$instanceId", "config/" + path, "hello"); allavel.log("info", "wrote " + path); }
          catch (e) { allavel.log("warn", path + ": " + e.code); }
        }
        function activate(ctx) { attempt("first.txt"); attempt("second.txt"); }
    """.trimIndent()

    private companion object {
        // Restores the count from storage on activation, starting at 0 when nothing is saved; each
        // click stores the new count and re-renders.
        val COUNTER = """
            var count = 0;
            function render() {
              allavel.ui.render({ type: "page", title: "Counter", children: [
                { type: "text", text: "Clicked " + count },
                { type: "button", label: "Add", onClick: function () { count++; allavel.storage.set("count", count); render(); } }
              ]});
            }
            function activate(ctx) { var saved = allavel.storage.get("count"); count = saved === null ? 0 : saved; render(); }
        """.trimIndent()
    }
}
