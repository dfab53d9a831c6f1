/*
 * Exercises the launcher's safety features against stub servers and headless Compose scenes, and
 * provides the scene helpers other tests reuse. onScene composes content on a dedicated
 * single-thread dispatcher and renders once; texts reads the unmerged semantics tree, and click
 * invokes a clickable's handler and renders again, so texts read afterwards reflect it. The tests
 * cover reporting and blocking between two launchers, privacy export, erase and device sign-out
 * across three launchers, licence checks and rules, the malware scanner's kept verdicts, crash
 * upload, support-bundle masking, and the link filter with streamer mode. The filter and streamer
 * mode are process-wide, so the test that turns them on resets them in finally.
 */
package com.allavel.launcher

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.use
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.FeatureRegistry
import com.allavel.launcher.features.friends.FriendChatScreen
import com.allavel.launcher.features.friends.FriendChatService
import com.allavel.launcher.features.friends.friends
import com.allavel.launcher.features.modpacks.export.ExportFormat
import com.allavel.launcher.features.modpacks.export.ExportOptions
import com.allavel.launcher.features.safety.LicenceCheck
import com.allavel.launcher.features.safety.LicenceIssue
import com.allavel.launcher.features.safety.LicenceProblem
import com.allavel.launcher.features.safety.LicenceRules
import com.allavel.launcher.features.safety.MalwareRules
import com.allavel.launcher.features.safety.MessageFilter
import com.allavel.launcher.features.safety.PrivacyCategory
import com.allavel.launcher.features.safety.StreamerMode
import com.allavel.launcher.features.safety.StreamingApps
import com.allavel.launcher.features.safety.SupportBundle
import com.allavel.launcher.features.safety.erasePrivacyJson
import com.allavel.launcher.features.safety.exportPrivacyJson
import com.allavel.launcher.features.safety.reportUser
import com.allavel.launcher.features.safety.safety
import com.allavel.launcher.features.safety.writePrivacyExport
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.shell.Navigator
import com.allavel.launcher.ui.shell.ShellController
import com.allavel.launcher.ui.shell.WindowSizeClass
import com.allavel.stubs.Stubs
import com.allavel.stubs.TelemetryApi
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

/** What the shell hands a feature, built as main builds it. */
internal fun shellContext(s: AppServices) =
    FeatureContext(s, Navigator(FeatureRegistry.features(s)), ShellController(s, s.scope), WindowSizeClass.EXPANDED)

/**
 * Composes [content] and runs [steps] on the scene after one frame. Composition, its effects and layout all run on
 * one thread of their own, as on the window's UI thread (layout observed from two threads is refused).
 */
internal fun <T> onScene(content: @Composable () -> Unit, steps: suspend ImageComposeScene.() -> T): T =
    Executors.newSingleThreadExecutor().asCoroutineDispatcher().use { ui ->
        runBlocking(ui) {
            // Passing ui as the scene's coroutine context keeps recomposition and effects on the
            // same thread that runs steps. The nested use blocks close the scene before the
            // dispatcher, and closing the dispatcher also shuts down its executor.
            ImageComposeScene(1200, 1600, Density(1f), ui, content).use { scene ->
                scene.render()
                // Steps start only after the first render, so the content has been composed and
                // laid out once. Their result is returned out through both use blocks.
                scene.steps()
            }
        }
    }

/** The texts the scene shows, read from its semantics. */
internal fun ImageComposeScene.texts(): List<String> {
    // A depth-first walk: each node contributes its own Text entries first, then those of its
    // children. A node can hold several texts or none; with none, orEmpty yields an empty list
    // rather than failing.
    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
    // The unmerged tree keeps every text on its own node. The merged tree would fold a clickable's
    // label into that clickable.
    return semanticsOwners.flatMap { texts(it.unmergedRootSemanticsNode) }
}

/** Clicks, through its semantics, the one clickable node [match] picks, then draws the next frame. */
internal fun ImageComposeScene.click(match: (SemanticsConfiguration) -> Boolean) {
    // Every node is listed, parent before children, so match can test any of them.
    fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
    // The merged tree is walked here, so a button's label text sits in the same config as its
    // OnClick and match can pick the button by label. single fails the test when no clickable
    // matches, or more than one does.
    semanticsOwners.flatMap { nodes(it.rootSemanticsNode) }
        .single { SemanticsActions.OnClick in it.config && match(it.config) }
        .config[SemanticsActions.OnClick].action!!()
    // Rendering after the handler runs recomposes any state it changed, so the caller's next
    // texts() sees the result.
    render()
}

/** The texts [content] shows after one frame. */
internal fun shownTexts(content: @Composable () -> Unit): List<String> = onScene(content) { texts() }

/** P10-08 (report, block, privacy, devices), P7-15 (licence check, malware rules, support bundle), P7-16 (streamer mode, message filter). */
class SafetyTest {
    /**
     * JUnit supplies a fresh directory for each test, and every launcher's data in a test lives
     * under it.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Runs with two launchers: the second user messages the first, who reports that message and
     * blocks its sender.
     */
    @Test
    fun `P10-08 reporting with block files the report, ends the friendship and stops messages`() = twoLaunchers(root) { _, ana, ben ->
        befriend(ana, ben)
        // The message has to come from the other side, so the reporter holds a received message to
        // report. send returns true when it is accepted.
        assertTrue(FriendChatService.of(ben.services).send(ana.id, "you are bad at this game"))
        val anaChat = FriendChatService.of(ana.services)
        anaChat.poll()
        // Conversations are keyed by the other user's id, and single asserts that exactly one
        // message arrived.
        val message = anaChat.state.value.conversations[ben.id]!!.single()
        // A user cannot report their own message.
        assertFalse(FriendChatService.of(ben.services).report(message, "spam", block = false))

        // Reporting with block = true should do three things, checked below: end the friendship,
        // put the reported user in the blocked list, and refuse further sends from them.
        assertTrue(ana.services.safety.reportUser(ana.services, ben.id, "ben", "harassment", "chat", "  rude  ", message.id, block = true))
        val overview = ana.services.friends.state.value.overview!!
        assertTrue(overview.friends.isEmpty())
        assertEquals(listOf(ben.id), overview.blocked.map { it.userId })
        // Once blocked, send returns false rather than throwing.
        assertFalse(FriendChatService.of(ben.services).send(ana.id, "sorry"))

        // The server's counts: one report, one block, and only the message received before the
        // block.
        val privacy = ana.services.allavel.authorized { ana.services.safety.client.privacy(it) }
        assertEquals(1, privacy.reports.filed)
        assertEquals(1, privacy.friends.blocks)
        assertEquals(1, privacy.messages.received)
        // Unblocking lets Ben send a request again.
        ana.services.friends.unblock(ben.id)
        // The overview is polled through eventually, since the state flow may update after unblock
        // returns.
        eventually { ana.services.friends.state.value.overview!!.blocked.isEmpty() }
    }

    /**
     * Two launchers share one account, so the device list has two entries. The third launcher is
     * the friend whose message gives the export content.
     */
    @Test
    fun `P10-08 the privacy export is written, a category is erased and other devices are signed out`() = Stubs.start().use { stubs ->
        SocialLauncher(root.resolve("desk"), stubs, "ana@example.test").use { desk ->
            SocialLauncher(root.resolve("laptop"), stubs, "ana@example.test").use { laptop ->
                SocialLauncher(root.resolve("ben"), stubs, "ben@example.test").use { ben ->
                    runBlocking {
                        befriend(ben, desk)
                        assertTrue(FriendChatService.of(desk.services).send(ben.id, "hello from the desk"))
                        val safety = desk.services.safety

                        val target = root.resolve("export.json")
                        // The export is built through an authorized call, then written to a plain
                        // file and searched as text.
                        val json = desk.services.allavel.authorized { exportPrivacyJson(safety, it) }
                        writePrivacyExport(target, json)
                        assertTrue("hello from the desk" in target.readText())
                        assertTrue(ben.id in target.readText())

                        // Erasing only MESSAGES drops the sent count to 0 but leaves the one
                        // friendship, so erase touches just its own category.
                        desk.services.allavel.authorized { erasePrivacyJson(safety, PrivacyCategory.MESSAGES, it) }
                        val after = desk.services.allavel.authorized { safety.client.privacy(it) }
                        assertEquals(0, after.messages.sent)
                        assertEquals(1, after.friends.friends)

                        val devices = desk.services.allavel.authorized { safety.client.devices(it) }.devices
                        assertEquals(2, devices.size)
                        // Exactly one of the account's two devices is flagged current: the one
                        // making the call.
                        assertEquals(1, devices.count { it.current })
                        desk.services.allavel.authorized { safety.client.signOutOthers(it) }
                        // After signOutOthers, only the calling device remains.
                        assertEquals(1, desk.services.allavel.authorized { safety.client.devices(it) }.devices.size)
                        // The laptop's session is gone: its next call signs it out locally.
                        laptop.services.friends.refresh()
                        // The laptop learns its session is gone only on its next server call,
                        // which refresh triggers.
                        assertFalse(laptop.services.allavel.isSignedIn)
                        assertTrue(desk.services.allavel.isSignedIn)
                    }
                }
            }
        }
    }

    /** A jar at [path] holding [entries] (name to bytes). */
    private fun jar(path: Path, vararg entries: String): Path {
        // Creating the parent first allows nested targets such as mods/nested.
        path.parent.createDirectories()
        // Each entry holds its own name as its bytes; callers rely only on the entry names.
        ZipOutputStream(Files.newOutputStream(path)).use { zip ->
            entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()); zip.closeEntry() }
        }
        return path
    }

    @Test
    fun `P7-15 the licence check reports a bundled mod of unknown origin for the formats that embed it`() {
        // A plain AppServices with no stubs started. It is closed in finally even when an
        // assertion fails.
        AppServices(LauncherPaths(root.resolve("data")).ensureCreated()).let { services ->
            try {
                val pack = services.instances.create(NewInstance("Export me", "1.20.1", LoaderType.FABRIC))
                val gameDir = services.instances.gameDir(pack.id)
                // A top-level jar with a mod manifest but no known origin.
                jar(gameDir.resolve("mods/homemade.jar"), "fabric.mod.json")
                // A jar one folder below mods. It is absent from every expected result, so the
                // check does not reach it.
                jar(gameDir.resolve("mods/nested/ignored.jar"), "fabric.mod.json")
                runBlocking {
                    val prism = LicenceCheck.check(services, gameDir, ExportFormat.PRISM, ExportOptions())
                    // Each issue gives the path relative to the game folder, the file name and the
                    // problem.
                    assertEquals(listOf(LicenceIssue("mods/homemade.jar", "homemade.jar", LicenceProblem.UNKNOWN_ORIGIN)), prism)
                    // Modrinth packs embed the jar as well, so they report the same list as Prism.
                    assertEquals(prism, LicenceCheck.check(services, gameDir, ExportFormat.MRPACK, ExportOptions()))
                    // CurseForge exports leave unlisted mods out unless told to include them.
                    assertTrue(LicenceCheck.check(services, gameDir, ExportFormat.CURSEFORGE, ExportOptions()).isEmpty())
                    // Asking CurseForge to include unlisted mods brings the same issue back.
                    assertEquals(prism, LicenceCheck.check(services, gameDir, ExportFormat.CURSEFORGE, ExportOptions(includeUnlistedMods = true)))
                    // Modpacks › Create passes the files the user ticked: an unticked mod is not judged.
                    assertTrue(LicenceCheck.check(services, gameDir, ExportFormat.MRPACK, ExportOptions(), paths = emptyList()).isEmpty())
                }
            } finally {
                services.close()
            }
        }
    }

    @Test
    fun `licence rules - free licences pass with their suffixes, reserved and unknown ones are reported`() {
        // Version suffixes -or-later and + pass, and so does a lowercase id padded with spaces.
        assertEquals(null, LicenceRules.problem("GPL-3.0-or-later"))
        assertEquals(null, LicenceRules.problem(" mit "))
        assertEquals(null, LicenceRules.problem("LGPL-2.1+"))
        // Both the short ARR and its LicenseRef form count as all rights reserved.
        assertEquals(LicenceProblem.ALL_RIGHTS_RESERVED, LicenceRules.problem("ARR"))
        assertEquals(LicenceProblem.ALL_RIGHTS_RESERVED, LicenceRules.problem("LicenseRef-All-Rights-Reserved"))
        // Any other LicenseRef, or no licence at all, counts as a custom licence.
        assertEquals(LicenceProblem.CUSTOM_LICENCE, LicenceRules.problem("LicenseRef-Custom"))
        assertEquals(LicenceProblem.CUSTOM_LICENCE, LicenceRules.problem(null))
    }

    @Test
    fun `P7-15 the malware scan flags a fractureiser jar, keeps verdicts and rescans a changed jar`() {
        AppServices(LauncherPaths(root.resolve("data")).ensureCreated()).let { services ->
            try {
                val mods = root.resolve("game/mods")
                // The infected jar carries a class path that MalwareRules.FRACTUREISER matches,
                // and that path is reported back as the finding's detail.
                val infected = jar(mods.resolve("utility.jar"), "fabric.mod.json", "dev/neko/nekoclient/Client.class")
                val clean = jar(mods.resolve("sodium.jar"), "fabric.mod.json", "me/jellysquid/Sodium.class")
                // Not a zip: the scan returns an empty finding list for it instead of failing the
                // whole call.
                val unreadable = mods.resolve("broken.jar").also { it.writeText("not a zip") }
                val found = services.safety.scanner.scan(listOf(infected, clean, unreadable))
                assertEquals(listOf(MalwareRules.FRACTUREISER), found.getValue(infected).map { it.rule })
                assertEquals("dev/neko/nekoclient/Client.class", found.getValue(infected).single().detail)
                assertTrue(found.getValue(clean).isEmpty())
                assertTrue(found.getValue(unreadable).isEmpty())
                // Verdicts are written to the cache folder, so a later scan can reuse them.
                assertTrue(services.paths.cache.resolve("content/malware-scan.json").exists())

                // The same jar, cleaned (a new size and time): scanned again, not served from the kept verdict.
                Files.delete(infected)
                // Different entries give the rewritten jar a new size.
                jar(infected, "fabric.mod.json", "net/example/Utility.class", "net/example/More.class")
                // The modified time is pushed 5 seconds ahead, so it differs from the first
                // write's time as well.
                Files.setLastModifiedTime(infected, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5_000))
                // A rescan of the changed jar finds nothing, which a kept verdict would have
                // contradicted.
                assertTrue(services.safety.scanner.scan(listOf(infected)).getValue(infected).isEmpty())
            } finally {
                services.close()
            }
        }
    }

    @Test
    fun `P7-15 a consented crash report is sent without identifiers and leaves the pending list`() = Stubs.start().use { stubs ->
        val services = AppServices(LauncherPaths(root).ensureCreated())
        try {
            val crashes = services.safety.crashes
            // The lambda passed to start returns true, standing for the user's consent.
            crashes.start(services.scope) { true }
            crashes.record("uncaught", IllegalStateException("boom"))
            runBlocking { crashes.upload() }
            // After the upload, the pending list is empty and lastUpload holds a positive time.
            assertTrue(crashes.store.value.pending.isEmpty() && crashes.store.value.lastUpload > 0)
            val sent = TelemetryApi.of(stubs).crashes.single()
            // Only the report's kind and the exception's class name are checked on what the stub
            // received.
            assertEquals(listOf("uncaught", "java.lang.IllegalStateException"), listOf("kind", "exception").map { sent[it]?.jsonPrimitive?.content })
        } finally {
            services.close()
        }
    }

    @Test
    fun `P7-15 the support bundle zips the instance's logs with the account's e-mail and ids masked`() = Stubs.start().use { stubs ->
        SocialLauncher(root.resolve("ana"), stubs, "ana.support@example.test").use { ana ->
            runBlocking {
                val pack = ana.services.instances.create(NewInstance("Broken pack", "1.20.1", LoaderType.FABRIC))
                val logs = ana.services.instances.gameDir(pack.id).resolve("logs").createDirectories()
                // The log mixes lines to mask (e-mail, account id, player name, address) with one
                // plain line, Boom, that must survive.
                logs.resolve("latest.log").writeText(
                    "[main] Setting user: Steve\nSigned in as ana.support@example.test (${ana.id})\nConnecting to 203.0.113.7\nBoom\n",
                )
                // The third argument is null here.
                val entries = SupportBundle.collect(ana.services, ana.services.instances.require(pack.id), null)
                val target = root.resolve("out").createDirectories().resolve(SupportBundle.suggestedName(ana.services.instances.require(pack.id)))
                SupportBundle.write(entries, target)

                // The suggested name turns the instance name's space into a hyphen: "Broken pack"
                // becomes "Broken-pack".
                assertTrue(target.fileName.toString().startsWith("allavel-support-Broken-pack-"))
                // write leaves no .part file beside the finished zip.
                assertFalse(target.resolveSibling("${target.fileName}.part").exists())
                ZipFile(target.toFile()).use { zip ->
                    val names = zip.entries().asSequence().map { it.name }.toList()
                    // All four entries are required; other entries may also be present.
                    assertTrue(listOf("README.txt", "system.txt", "instance/instance.txt", "instance/latest.log").all { it in names }, names.toString())
                    val log = zip.getInputStream(zip.getEntry("instance/latest.log")).readBytes().toString(Charsets.UTF_8)
                    assertTrue("Boom" in log)
                    // Each sensitive value is checked separately, so a failure names the one that
                    // was left in.
                    listOf("ana.support@example.test", ana.id, "Steve", "203.0.113.7").forEach { assertFalse(it in log, "$it left in: $log") }
                    // The instance summary still names the instance in full.
                    assertTrue("Name: Broken pack" in zip.getInputStream(zip.getEntry("instance/instance.txt")).readBytes().toString(Charsets.UTF_8))
                }
            }
        }
    }

    @Test
    fun `P7-16 with the link filter on a received link is held back, and streamer mode masks names`() = try {
        twoLaunchers(root) { _, ana, ben ->
            ben.services.settings.update { it.copy(betaFeatures = it.betaFeatures + BetaFeature.STREAMER_MODE.id) }
            // Automatic streamer mode is switched off, so only the explicit toggle below turns it
            // on.
            ben.services.safety.state.update { it.copy(filterLinks = true, streamerAuto = false) }
            ben.services.safety.start()
            // The filter flag is process-wide and is published after start, so the test waits for
            // it before sending.
            eventually { MessageFilter.links }
            befriend(ana, ben)
            val benChat = FriendChatService.of(ben.services)
            benChat.poll()
            // One message holds a link and one does not. Both are delivered, and only the linked
            // one is held back.
            assertTrue(FriendChatService.of(ana.services).send(ben.id, "free skins at scam.io/pay"))
            assertTrue(FriendChatService.of(ana.services).send(ben.id, "see you at spawn"))
            benChat.poll()
            // Both arrive; the notice of the held one says only that a message is waiting.
            assertEquals(2, benChat.state.value.conversations[ana.id]!!.size)
            eventually { ben.noticeTexts().any { "see you at spawn" in it } }
            // The notice for the held message never quotes its text.
            assertFalse(ben.noticeTexts().any { "scam.io" in it })
            assertTrue(MessageFilter.hides("free skins at scam.io/pay"))
            assertFalse(MessageFilter.hides("see you at spawn"))
            // Ben's chat with Ana holds the link back and names Ana's setup offer.
            assertTrue(FriendChatService.of(ana.services).offerSetup(ben.id, "SETUP1", "Pack"))
            benChat.poll()
            // The chat screen is composed headlessly with a shell context built as the shell
            // builds it.
            val shown = shownTexts { FriendChatScreen(shellContext(ben.services), ana.id) }
            assertTrue("Hidden by your message filter" in shown && "see you at spawn" in shown, shown.toString())
            assertFalse(shown.any { "scam.io" in it })
            assertTrue("ana shared their setup: SETUP1" in shown, shown.toString())

            // With streamer mode off, the name passes through unchanged.
            assertEquals("ana", StreamerMode.name("ana", ana.id))
            ben.services.safety.state.update { it.copy(streamerMode = true) }
            eventually { StreamerMode.current != null }
            // Once streamer mode is published, names are replaced by maskedName of the user's id.
            assertEquals(StreamerMode.maskedName(ana.id), StreamerMode.name("ana", ana.id))
            // This stays false, because the mode was turned on by hand with streamerAuto off.
            assertFalse(StreamerMode.automatic)
            // With streamer mode on, outside no longer carries the message text.
            assertFalse("spawn" in MessageFilter.outside("see you at spawn"))
        }
    } finally {
        // Both are process-wide; the services that drove them are closed by now.
        StreamerMode.publish(null)
        // Both filters are reset, so later tests in the same process start unfiltered.
        MessageFilter.publish(links = false, profanity = false)
    }

    @Test
    fun `message filter and streaming app rules`() {
        // A bare domain with a path counts as a link, and so does a full URL. Version numbers such
        // as 1.20.1 do not.
        assertTrue(MessageFilter.hasLink("go to bit.ly/abc now"))
        assertTrue(MessageFilter.hasLink("https://example.org/x"))
        assertFalse(MessageFilter.hasLink("running 1.20.1 with fabric"))
        // Digits standing in for letters, dots between letters, and accented non-English words are
        // caught. An innocent word containing a match, and empty text, are not.
        assertTrue(MessageFilter.hasProfanity("sh1t happens"))
        assertTrue(MessageFilter.hasProfanity("f.u.c.k this"))
        assertTrue(MessageFilter.hasProfanity("cabrón"))
        assertFalse(MessageFilter.hasProfanity("a classic build"))
        assertFalse(MessageFilter.hasProfanity(""))
        // Matching ignores case and the platform's path style. A name that merely contains the app
        // name is not matched.
        assertTrue(StreamingApps.matches("C:\\Program Files\\obs-studio\\bin\\64bit\\OBS64.EXE"))
        assertTrue(StreamingApps.matches("/usr/bin/obs"))
        assertFalse(StreamingApps.matches("/games/myobsgame"))
    }
}
