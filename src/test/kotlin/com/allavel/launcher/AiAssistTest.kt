/*
 * Exercises the AI assist features end to end through AppServices, each test starting fresh local
 * stub services and a launcher data folder under a temporary directory by way of run. run can sign
 * the launcher in first, runs the test body inside one runBlocking, and closes the services and
 * then the stubs even when an assertion throws. The instance helper builds a Fabric instance whose
 * mods folder holds minimal jars carrying only a fabric.mod.json, and enabledJars reads back which
 * of those jars the content scan reports as enabled. Tests inspect the requests the AI stub
 * received to check what was sent, and assert on the files and instance settings each feature
 * changes.
 */
package com.allavel.launcher

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.features.aiassist.AiAssistException
import com.allavel.launcher.features.aiassist.AiConsentGate
import com.allavel.launcher.features.aiassist.AiPurpose
import com.allavel.launcher.features.aiassist.aiAssist
import com.allavel.launcher.features.aiassist.aiPackBuilder
import com.allavel.launcher.features.aiassist.change.ChangeStep
import com.allavel.launcher.features.aiassist.change.instanceChanger
import com.allavel.launcher.features.aiassist.config.ConfigExplainer
import com.allavel.launcher.features.aiassist.config.ConfigFiles
import com.allavel.launcher.features.aiassist.crash.FixAction
import com.allavel.launcher.features.aiassist.crashFixer
import com.allavel.launcher.features.aiassist.crashKb
import com.allavel.launcher.features.aiassist.fps.FpsFix
import com.allavel.launcher.features.aiassist.fps.FpsRules
import com.allavel.launcher.features.aiassist.fps.fpsAdvisor
import com.allavel.launcher.features.aiassist.fps.fpsDoctor
import com.allavel.launcher.features.aiassist.pageTranslator
import com.allavel.launcher.features.aiassist.serverlog.LocalServerLogSource
import com.allavel.launcher.features.aiassist.serverlog.ServerLogAnalyzer
import com.allavel.launcher.features.aiassist.serverlog.serverLogAdvisor
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.AiApi
import com.allavel.stubs.ModrinthApi
import com.allavel.stubs.StubServer
import com.allavel.stubs.Stubs
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/**
 * P7-08..P7-14: the Enzica AI features, reached as their screens reach them (`services.aiAssist`, `crashFixer`,
 * `crashKb`, `pageTranslator`, `fpsDoctor`/`fpsAdvisor`, `instanceChanger`, `serverLogAdvisor`, `aiPackBuilder`),
 * signed in through the launcher's own Allavel sign-in against the account stand-in and answered by the AI stand-in.
 */
class AiAssistTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; run defaults to it, so
     * consent, caches and instances saved there last for the whole test, and a second AppServices
     * opened on it sees them.
     */
    @TempDir
    lateinit var root: Path

    /**
     * The block receives the stubs as well as the services, so a test can configure or inspect the
     * AI and Modrinth stubs next to the launcher calls; dir lets one test open a second launcher
     * in its own data folder.
     */
    private fun <T> run(signIn: Boolean = true, dir: Path = root, block: suspend (StubServer, AppServices) -> T): T {
        val stubs = Stubs.start()
        // ensureCreated lays out the data folders before AppServices is built on them.
        val services = AppServices(LauncherPaths(dir).ensureCreated())
        try {
            return runBlocking {
                // signIn suspends, so it runs inside the same runBlocking as the test body, before
                // it.
                if (signIn) signIn(stubs, services)
                block(stubs, services)
            }
        } finally {
            services.close()
            stubs.close()
        }
    }

    /**
     * The user signs in as in the launcher: registers on the account service, then, in the browser the launcher
     * opens, fills in the sign-in form, which sends the browser back to the launcher's loopback.
     */
    private suspend fun signIn(stubs: StubServer, services: AppServices) {
        // Redirects are followed so that posting the sign-in form walks the redirect chain through
        // to the launcher's loopback, which is what lets services.allavel.signIn return signed in.
        val browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        // Responses are discarded: only the requests and their redirects matter, and a failed
        // registration or sign-in shows up in the isSignedIn assertion instead.
        fun post(url: String, type: String, body: String) = browser.send(
            HttpRequest.newBuilder(URI(url)).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.discarding(),
        )
        // The email and password registered here must match the form posted below, where they are
        // URL-encoded (%40 for the at sign, + for the space).
        post("${stubs.url("api")}/v1/auth/register", "application/json", """{"email":"player@example.org","password":"correct horse","name":"Player"}""")
        // signIn hands over the URL the launcher would open in a browser; the callback posts the
        // filled-in form to it in place of the user.
        services.allavel.signIn { url -> post(url, "application/x-www-form-urlencoded", "email=player%40example.org&password=correct+horse") }
        assertTrue(services.allavel.isSignedIn)
    }

    /**
     * Each pair is mod id to display name and becomes mods/<id>.jar; for example "badmod" to "Bad
     * Mod" yields badmod.jar whose fabric.mod.json has id badmod and name Bad Mod, enough for the
     * scan and mod detection to name it.
     */
    private fun instance(services: AppServices, vararg mods: Pair<String, String>): Instance {
        val instance = services.instances.create(NewInstance("Modded", "1.20.1", LoaderType.FABRIC))
        // createDirectories returns the folder and does not fail if it is already there.
        val dir = Files.createDirectories(services.instances.gameDir(instance.id).resolve(ContentKind.MODS.folder))
        for ((id, name) in mods) ZipOutputStream(Files.newOutputStream(dir.resolve("$id.jar"))).use { z ->
            z.putNextEntry(ZipEntry("fabric.mod.json"))
            z.write("""{"schemaVersion":1,"id":"$id","name":"$name","version":"1.0.0","authors":["Someone"]}""".toByteArray())
            z.closeEntry()
        }
        return instance
    }

    /**
     * Returns file names such as "sodium.jar" for enabled mods only, so a mod that a fix disabled
     * drops out of the set.
     */
    private fun enabledJars(services: AppServices, instance: Instance): Set<String> =
        services.content.scan(instance.id).files.filter { it.kind == ContentKind.MODS && it.enabled }.map { it.baseName }.toSet()

    @Test
    fun `P7-08 consent is asked once per purpose, kept across restarts, and access needs sign-in and quota`() {
        // The gate's first request for a purpose without consent stashes the text and the action
        // in pending instead of running it, so started stays 0.
        run { stubs, services ->
            val gate = AiConsentGate(services.aiAssist, AiPurpose.CRASH)
            var started = 0
            gate.request({ "crash text to send" }) { started++ }
            assertEquals(0, started)
            assertEquals("crash text to send", gate.pending?.first)
            // The dialog's confirm button: remember the purpose, then run the stashed action.
            services.aiAssist.rememberConsent(AiPurpose.CRASH)
            // Running the stashed action counts 1; the next request runs at once, and its text
            // supplier, which would throw, is never called, giving 2.
            gate.pending!!.second()
            gate.request({ error("no dialog expected") }) { started++ }
            assertEquals(2, started)
            assertFalse(services.aiAssist.hasConsent(AiPurpose.FPS))
            // A second AppServices on the same folder still reports CRASH consent, so consent is
            // stored on disk; it is closed straight after the check.
            assertTrue(AppServices(LauncherPaths(root)).let { again -> again.aiAssist.hasConsent(AiPurpose.CRASH).also { again.close() } })

            // A limit of 1 lets the first explain through and makes the second fail with the
            // quota_exceeded code.
            AiApi.of(stubs).limit = 1
            val explainer = ConfigExplainer(services.aiAssist)
            explainer.explain("a.properties", "x=1", Language.EN)
            val e = assertFailsWith<AiAssistException> { explainer.explain("a.properties", "x=1", Language.EN) }
            assertEquals("quota_exceeded", e.code)
        }
        // A separate data folder and no sign-in, so explain fails with not_signed_in.
        run(signIn = false, dir = root.resolve("signed-out")) { _, services ->
            val e = assertFailsWith<AiAssistException> { ConfigExplainer(services.aiAssist).explain("a.properties", "x=1", Language.EN) }
            assertEquals("not_signed_in", e.code)
        }
    }

    @Test
    fun `P7-09 a crash is explained, its fix applied, and the verified fix comes back from the knowledge base`() {
        run { stubs, services ->
            val instance = instance(services, "sodium" to "Sodium", "badmod" to "Bad Mod")
            // The text names badmod in a mixin failure and also carries a home path containing a
            // user name and an email address, so the request sent to the AI can be checked for
            // what it must not contain.
            val crash = "Mixin apply for mod badmod failed badmod.mixins.json:WorldMixin from mod badmod -> net.minecraft.World\n" +
                "java.lang.RuntimeException: boom at /home/alice/.minecraft/mods, mail alice@example.org"
            val input = services.crashFixer.prepare(instance, crash)
            val advice = services.crashFixer.ask(input, Language.EN)
            assertEquals("badmod", advice.culprit?.modId)
            val fix = assertIs<FixAction.DisableMod>(advice.fixes.single())
            val sent = AiApi.of(stubs).received.single()
            // The user name from the path must not appear anywhere in the single request body the
            // AI stub received.
            assertFalse("alice" in sent, sent)
            services.crashFixer.apply(instance, fix)
            // After the DisableMod fix only sodium.jar is still enabled.
            assertEquals(setOf("sodium.jar"), enabledJars(services, instance))

            // Sharing on: the applied fix is queued, sent after a good run, and offered for the same crash again.
            services.crashKb.setShare(true)
            services.crashKb.rememberApplied(input, fix)
            // A run that did not crash and lasted 300 seconds, ending one millisecond after now,
            // is what sends the queued fix, so nothing stays pending afterwards.
            services.crashKb.onSessionEnded(instance.id, System.currentTimeMillis() + 1, crashed = false, durationSeconds = 300)
            assertTrue(services.crashKb.pendingFor(instance.id).isEmpty())
            // The same crash input now finds the shared fix once, with one report, and predict
            // names badmod from the id list it is given.
            val community = services.crashKb.communityFixes(input).single()
            assertEquals(fix.key, community.fix.key)
            assertEquals(1, community.reports)
            assertEquals(listOf("id:badmod"), services.crashKb.predict(instance, listOf("id:badmod"), emptyList()).map { it.mod })
        }
    }

    @Test
    fun `P7-09 a crashed or short run sends nothing, and sharing off sends nothing`() {
        run { _, services ->
            val instance = instance(services, "badmod" to "Bad Mod")
            val input = services.crashFixer.prepare(instance, "Mixin apply for mod badmod failed from mod badmod")
            // The fix is built directly from the single mod the prepared input found.
            val fix = FixAction.DisableMod(input.mods.single())
            // Sharing is still off here, so remembering the fix queues nothing.
            services.crashKb.rememberApplied(input, fix)
            assertTrue(services.crashKb.pendingFor(instance.id).isEmpty())
            services.crashKb.setShare(true)
            services.crashKb.rememberApplied(input, fix)
            // Neither the crashed run here nor the 10-second run below leads to a community fix,
            // which the final assertion checks.
            services.crashKb.onSessionEnded(instance.id, System.currentTimeMillis() + 1, crashed = true, durationSeconds = 300)
            services.crashKb.rememberApplied(input, fix)
            services.crashKb.onSessionEnded(instance.id, System.currentTimeMillis() + 1, crashed = false, durationSeconds = 10)
            assertTrue(services.crashKb.communityFixes(input).isEmpty())
        }
    }

    @Test
    fun `P7-10 a described pack is proposed, resolved on Modrinth with its dependencies, and installed`() {
        run { stubs, services ->
            val modrinth = ModrinthApi.of(stubs)
            // Five projects are published and their ids kept; old-thing is released only for
            // 1.12.2 on forge, so it cannot resolve for 1.20.1 on fabric, and create requires
            // flywheel.
            val ids = listOf("create" to "Create", "flywheel" to "Flywheel", "sodium" to "Sodium", "better-storage" to "Better Storage", "old-thing" to "Old Thing")
                .associate { (slug, title) -> slug to modrinth.publish(slug, title).id }
            modrinth.release("flywheel", "1.0.0", listOf("1.20.1"), listOf("fabric"))
            modrinth.release("create", "0.5.1", listOf("1.20.1"), listOf("fabric"), requires = listOf("flywheel"))
            modrinth.release("sodium", "0.5.3", listOf("1.20.1"), listOf("fabric"))
            modrinth.release("better-storage", "2.0", listOf("1.20.1"), listOf("fabric"))
            modrinth.release("old-thing", "1.0", listOf("1.12.2"), listOf("forge"))

            // The description names create twice and Better Storage only by title, so the draft
            // holds four suggestions, create once, with Better Storage left without a slug and
            // kept as a search query.
            val draft = services.aiPackBuilder.suggest(
                "Tech pack with create, sodium, Better Storage, old-thing and create", "1.20.1", LoaderType.FABRIC, Language.EN,
            )
            assertEquals("Tech pack", draft.name)
            assertEquals(listOf("create", "sodium", null, "old-thing"), draft.suggestions.map { it.slug })
            assertEquals("Better Storage", draft.suggestions[2].query)

            // Resolution keeps Create, Sodium and Better Storage in draft order, drops Old Thing,
            // and attaches flywheel's project id as Create's dependency.
            val resolution = services.aiPackBuilder.resolve(draft, "1.20.1", LoaderType.FABRIC)
            assertEquals(listOf("Create", "Sodium", "Better Storage"), resolution.mods.map { it.title })
            assertEquals(listOf("Old Thing"), resolution.dropped.map { it.label })
            assertEquals(listOf(ids["flywheel"]), resolution.mods[0].dependencies.map { it.projectId })

            val instance = instance(services)
            // Four jars are installed for three mods because Create's dependency flywheel comes
            // along; each jar is named slug-version, such as create-0.5.1.jar.
            assertEquals(4, services.aiPackBuilder.installInto(instance, resolution.mods))
            assertEquals(setOf("create-0.5.1.jar", "flywheel-1.0.0.jar", "sodium-0.5.3.jar", "better-storage-2.0.jar"), enabledJars(services, instance))

            // A description that names no mod yields nothing to build, and suggest throws.
            assertFailsWith<AiAssistException> {
                services.aiPackBuilder.suggest("A pack of nothing in particular", "1.20.1", LoaderType.FABRIC, Language.EN)
            }
        }
    }

    @Test
    fun `P7-11 a page is translated with its links kept, then served from the cache`() {
        run { stubs, services ->
            val page = "# Fast mod\n\nThis mod adds new blocks and items. See the [wiki](https://example.org/wiki) for more."
            // The key "mr:abc" names the cache entry; the Spanish text must carry the translated
            // sentence and the markdown link unchanged.
            val t = assertNotNull(services.pageTranslator.translate("mr:abc", page, Language.ES))
            assertTrue("añade nuevos bloques y objetos" in t.markdown, t.markdown)
            assertTrue("[wiki](https://example.org/wiki)" in t.markdown, t.markdown)
            assertFalse(t.fromCache)
            // The same key, page and language come from the cache, so the AI stub still holds only
            // one request.
            assertTrue(services.pageTranslator.translate("mr:abc", page, Language.ES)!!.fromCache)
            assertEquals(1, AiApi.of(stubs).received.size)
            // A page that is only whitespace throws instead of being sent.
            assertFailsWith<AiAssistException> { services.pageTranslator.translate("mr:empty", "   ", Language.ES) }
        }
    }

    @Test
    fun `P7-12 the FPS doctor finds causes, the AI ranks only those, and a fix rewrites options`() {
        run { _, services ->
            val instance = instance(services, "create" to "Create", "jei" to "Just Enough Items")
            val gameDir = services.instances.gameDir(instance.id)
            // Render distance 24 and simulation distance 16 are set so their rules fire; with only
            // create and jei installed, no optimization mod is present either.
            Files.writeString(gameDir.resolve("options.txt"), "renderDistance:24\nsimulationDistance:16\nmaxFps:120\n")
            val facts = services.fpsDoctor.facts(instance)
            val causes = FpsRules.causes(facts)
            val ids = causes.map { it.id }
            assertTrue(ids.containsAll(listOf("no_optimization_mods", "render_distance", "simulation_distance")), ids.toString())
            val advice = services.fpsAdvisor.ask(facts, causes, Language.EN)
            // The advisor may only rank causes the rules found; here it returns them all in the
            // same order and rejects none.
            assertEquals(ids, advice.ranked.map { it.first })
            assertEquals(0, advice.rejected)
            val fix = causes.first { it.id == "render_distance" }.fixes.single()
            services.fpsDoctor.apply(instance, fix)
            // The single render distance fix rewrites options.txt to renderDistance:12.
            assertTrue("renderDistance:12" in Files.readString(gameDir.resolve("options.txt")))
            // SetMemory changes the instance's stored maximum memory, not options.txt.
            services.fpsDoctor.apply(instance, FpsFix.SetMemory(3072))
            assertEquals(3072, services.instances.get(instance.id)!!.settings.maxMemoryMb)
        }
    }

    /** P7-13: the plan's install is found and checked through the site's MCP server, and its jar lands in mods/. */
    @Test
    fun `P7-13 a plain-language request becomes a checked plan whose steps apply`() {
        run { stubs, services ->
            val iris = ModrinthApi.of(stubs).publish("iris", "Iris Shaders")
            ModrinthApi.of(stubs).release("iris", "1.6.4", listOf("1.20.1"), listOf("fabric"))
            val instance = instance(services, "sodium" to "Sodium", "badmod" to "Bad Mod")
            // The mod list comes from the crash fixer and is passed to the changer so that the
            // request can name installed mods.
            val mods = services.crashFixer.mods(instance)
            // The request is split into three checked steps in the order it asks for them: disable
            // badmod, install iris by Modrinth project id, set memory to 4096.
            val plan = services.instanceChanger.ask(instance, mods, 2048, 16384, "Please disable bad mod, install iris and set memory to 4096 MB", Language.EN)
            assertEquals(0, plan.rejected)
            assertEquals(emptyList<String>(), plan.problems)
            val disable = assertIs<ChangeStep.Disable>(plan.steps[0])
            assertEquals("badmod", disable.mod.modId)
            assertEquals(iris.id, assertIs<ChangeStep.Install>(plan.steps[1]).projectId)
            assertEquals(4096, assertIs<ChangeStep.SetMemory>(plan.steps[2]).maxMb)
            // Applying the steps in order leaves sodium and the downloaded iris-1.6.4.jar enabled,
            // with badmod gone from the enabled set.
            plan.steps.forEach { services.instanceChanger.apply(instance, it) }
            assertEquals(setOf("sodium.jar", "iris-1.6.4.jar"), enabledJars(services, instance))
            assertEquals(4096, services.instances.get(instance.id)!!.settings.maxMemoryMb)

            // Over three quarters of the RAM, a mod that is not installed and one Modrinth lacks: nothing is planned.
            val wild = services.instanceChanger.ask(instance, mods, 2048, 16384, "disable optifine, install nothingmod and set memory to 100 GB", Language.EN)
            // Only the install of nothingmod is counted as rejected, while its lookup failure is
            // reported as the single problem.
            assertTrue(wild.steps.isEmpty())
            assertEquals(1, wild.rejected)
            assertTrue(wild.problems.single().startsWith("nothingmod: not found"), wild.problems.toString())
        }
    }

    @Test
    fun `P7-14 a config file and a server log are explained without their secrets`() {
        run { stubs, services ->
            val instance = instance(services)
            val config = Files.createDirectories(services.instances.gameDir(instance.id).resolve("config"))
            // The file mixes a comment with an email address, ordinary values and a token, so both
            // the summary and the request sent can be checked.
            Files.writeString(config.resolve("voice.properties"), "# owner alice@example.org\nvolume=80\nserverToken=s3cr3tvalue\nport=24454\n")
            Files.writeString(config.resolve("notes.bin"), "not a config")
            // notes.bin sits in the same folder but is not listed, leaving voice.properties as the
            // single config file.
            val file = ConfigFiles.list(services.instances.gameDir(instance.id)).single()
            val explanation = ConfigExplainer(services.aiAssist).explain(file.fileName.toString(), ConfigFiles.read(file), Language.EN)
            // The comment line is not counted, so three options are summarized, in file order.
            assertTrue(explanation.summary.startsWith("voice.properties sets 3 options: volume, serverToken, port"), explanation.summary)
            assertEquals("port is set to 24454.", explanation.notes.last())
            val sent = AiApi.of(stubs).received.single()
            // Neither the token's value nor the email address may reach the AI.
            assertFalse("s3cr3tvalue" in sent || "alice@example.org" in sent, sent)

            val server = Files.createDirectories(root.resolve("server/logs"))
            Files.writeString(server.resolve("latest.log"), "[12:00:00] [Server thread/INFO]: Starting\n" +
                "[12:00:05] [Server thread/ERROR]: Encountered an unexpected exception\njava.lang.OutOfMemoryError: Java heap space\n")
            // The source is given the server folder, the parent of logs, and reads logs/latest.log
            // from it.
            val log = LocalServerLogSource(server.parent).read()
            val findings = ServerLogAnalyzer.analyze(log.text)
            assertTrue(findings.isNotEmpty())
            val summary = services.serverLogAdvisor.ask(log, findings, Language.EN)
            // The summary starts with the ids of the launcher's own findings, joined with the
            // default ", " separator, and names the OutOfMemoryError from the log.
            assertTrue(summary.startsWith("The launcher found: ${findings.joinToString { it.id }}"), summary)
            assertTrue("OutOfMemoryError" in summary, summary)
        }
    }
}
