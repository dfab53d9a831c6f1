/*
 * Runs end-to-end tests of the launcher's mod content services: searching, resolving, planning and
 * installing mods, then identifying, toggling, trashing, updating, checking, rating, reporting
 * trending installs, watching, installing collections and boosting. Each test goes through run,
 * which starts a fresh Stubs server and an AppServices over a new temporary root and closes both
 * afterwards. Tests publish projects and files on the ModrinthApi and CurseForgeProxy handles of
 * that server first, because the services resolve everything against it. They then drive the
 * services and assert on the mods folder's file names and SHA-1 digests and on what the server
 * recorded. Most tests use catalog and searchAndInstall to reach the same starting state: Skyblock
 * Addon and its required Core Lib installed in a Fabric 1.20.1 instance.
 */
package com.allavel.launcher

import com.allavel.launcher.content.ContentException
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CfLoader
import com.allavel.launcher.core.curseforge.CfSearchQuery
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.withBeta
import com.allavel.launcher.features.ratings.RatingInput
import com.allavel.launcher.features.ratings.RatingTarget
import com.allavel.launcher.features.ratings.RatingsRules
import com.allavel.launcher.features.ratings.ratings
import com.allavel.launcher.features.trending.Trending
import com.allavel.launcher.features.trending.loadTrendingCards
import com.allavel.launcher.features.collections.CollectionInstaller
import com.allavel.launcher.features.collections.modrinthAccount
import com.allavel.launcher.features.discover.modrinth.SearchQuery
import com.allavel.launcher.features.discover.modrinth.search
import com.allavel.launcher.features.modsets.modSets
import com.allavel.launcher.features.modwatch.ModWatches
import com.allavel.launcher.features.modtools.check.ModFix
import com.allavel.launcher.features.modtools.check.ModProblem
import com.allavel.launcher.features.modtools.check.applyFixAndRefresh
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import com.allavel.launcher.features.modtools.boost.BoostRules
import com.allavel.launcher.features.modtools.modTools
import com.allavel.launcher.features.modtools.boost.SkipReason as BoostSkip
import com.allavel.launcher.features.modtools.search.UnifiedQuery
import com.allavel.launcher.features.modtools.search.UnifiedSource
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.ModpackOrigin
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.CurseForgeProxy
import com.allavel.stubs.Mirror
import com.allavel.stubs.ModrinthApi
import com.allavel.stubs.ModrinthCollectionsApi
import com.allavel.stubs.RatingsApi
import com.allavel.stubs.StubServer
import com.allavel.stubs.TrendingApi
import com.allavel.stubs.Stubs
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/**
 * P5-01..P5-08: finding, installing, managing, updating and checking an instance's mods through the services the
 * Discover section, the project page and the instance's Content tab use, against the Modrinth and CurseForge
 * stand-ins, whose jars are built by each test.
 */
class ContentTest {
    /**
     * JUnit injects this directory before each test. The run helper builds LauncherPaths on it, so
     * each test starts with no instances, settings or downloads from another test.
     */
    @TempDir
    lateinit var root: Path

    /** Runs [block] with the stand-ins and the services; Unit, so JUnit sees every test that uses it. */
    private fun run(block: suspend (StubServer, AppServices) -> Unit) {
        // The server is started before the services and closed after them in the finally block, so
        // it stays up for the whole block and is shut down even when an assertion throws.
        val stubs = Stubs.start()
        // ensureCreated returns the paths it was called on, after which the services get their own
        // tree under the test's temporary root.
        val services = AppServices(LauncherPaths(root).ensureCreated())
        try {
            // runBlocking holds the test thread until the suspending block finishes, so a failure
            // inside the block surfaces as the test's failure.
            runBlocking { block(stubs, services) }
        } finally {
            // Services are closed before the server, in reverse order of creation.
            services.close()
            stubs.close()
        }
    }

    /**
     * The game version 1.20.1 and the Fabric loader match the releases catalog publishes for
     * corelib and skyblock-addon, so those pass the instance's compatibility filters while the
     * Forge release does not.
     */
    private fun fabric(services: AppServices, name: String = "Modded"): Instance =
        services.instances.create(NewInstance(name, "1.20.1", LoaderType.FABRIC, "0.15.0"))

    /**
     * The returned folder may not exist yet, for example before any install, which is why names
     * checks for it.
     */
    private fun mods(services: AppServices, instance: Instance): Path = services.content.folder(instance.id, ContentKind.MODS)

    /**
     * A missing folder counts as an empty set, so "nothing was written" assertions hold whether or
     * not a failed install created the folder.
     */
    private fun names(dir: Path): Set<String> = if (dir.exists()) dir.listDirectoryEntries().map { it.name }.toSet() else emptySet()

    /**
     * Builds lowercase hex with two digits per byte, for example a byte of 10 becomes "0a", so it
     * compares directly with the sha1 strings of the published versions.
     */
    private fun sha1(file: Path) = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)).joinToString("") { "%02x".format(it) }

    /** Publishes Core Lib and Skyblock Addon (which requires it) for Fabric 1.20.1, and a Forge-only look-alike. */
    private fun catalog(stubs: StubServer): Pair<ModrinthApi.Version, ModrinthApi.Version> {
        // Three projects are published, but only two get Fabric releases. The third shares the
        // word "skyblock" to show that loader filtering, not text matching, excludes it.
        val modrinth = ModrinthApi.of(stubs)
        modrinth.publish("corelib", "Core Lib")
        modrinth.publish("skyblock-addon", "Skyblock Addon")
        modrinth.publish("skyblock-forge", "Skyblock Forge")
        val core = modrinth.release("corelib", "1.0", listOf("1.20.1"), listOf("fabric"))
        // The requires list makes corelib a required dependency of this release, which installs,
        // checks and collections below pull in automatically.
        val addon = modrinth.release("skyblock-addon", "2.0", listOf("1.20.1"), listOf("fabric"), requires = listOf("corelib"))
        // This release is for Forge only, so a Fabric 1.20.1 instance has no compatible version of
        // skyblock-forge.
        modrinth.release("skyblock-forge", "1.0", listOf("1.20.1"), listOf("forge"))
        // Returned as core to addon, so callers destructure in that order.
        return core to addon
    }

    /** What the Discover tab does for an instance: search, open the hit, install its preferred release. */
    private suspend fun searchAndInstall(services: AppServices, instance: Instance, text: String) {
        // SearchQuery.forInstance narrows the text query to the instance. hits.single() fails the
        // test unless exactly one compatible project matches the text.
        val hits = services.modrinth.search(SearchQuery.forInstance(instance, ProjectType.MOD, SearchQuery(query = text))).hits
        // Passing null as the version id leaves the release choice to resolveRoot. The
        // WRONG_PROJECT case below shows that an explicit id is checked against the project.
        val root = services.content.resolveRoot(ContentProvider.MODRINTH, instance, ProjectType.MOD, hits.single().projectId, null)
        // join waits for the install to finish, so callers can assert on the folder right after
        // this returns.
        services.content.install(instance, ProjectType.MOD, root, InstallTarget.Folder(ContentKind.MODS)).join()
    }

    @Test
    fun `P5-01 P5-02 search finds the project for the instance and installing it brings its required dependency`() = run { stubs, services ->
        val (core, addon) = catalog(stubs)
        val instance = fabric(services)
        // The instance's filters turn the three "skyblock"-ish projects into one hit:
        // skyblock-forge matches the text but fails the loader check.
        val hits = services.modrinth.search(SearchQuery.forInstance(instance, ProjectType.MOD, SearchQuery(query = "skyblock"))).hits
        // The Forge look-alike matches the words but not the instance's loader.
        assertEquals(listOf("skyblock-addon"), hits.map { it.slug })

        searchAndInstall(services, instance, "skyblock")
        val dir = mods(services, instance)
        // Two files appear although only one project was chosen, which shows that the install
        // resolved and downloaded the required corelib as well.
        assertEquals(setOf(addon.fileName, core.fileName), names(dir))
        assertEquals(addon.sha1, sha1(dir.resolve(addon.fileName)))
        assertEquals(core.sha1, sha1(dir.resolve(core.fileName)))
        // Both lists are sorted because download order is not part of the contract. Each file
        // appears once, so neither jar is fetched twice.
        assertEquals(listOf(addon.fileName, core.fileName).sorted(), ModrinthApi.of(stubs).downloads.sorted())
    }

    @Test
    fun `an install writes nothing when a file fails its checksum or a required dependency has no compatible release`() = run { stubs, services ->
        val (_, addon) = catalog(stubs)
        val modrinth = ModrinthApi.of(stubs)
        modrinth.publish("forge-lib", "Forge Lib")
        modrinth.publish("needs-forge-lib", "Needs Forge Lib")
        // forge-lib has only a Forge release, so it has nothing for the Fabric instance.
        modrinth.release("forge-lib", "1.0", listOf("1.20.1"), listOf("forge"))
        // needs-forge-lib installs on Fabric but requires forge-lib, so its dependency can never
        // be satisfied for this instance.
        modrinth.release("needs-forge-lib", "1.0", listOf("1.20.1"), listOf("fabric"), requires = listOf("forge-lib"))
        val instance = fabric(services)
        val content = services.content

        // The file served does not match the hashes the version names: the staged download is refused.
        val root = content.resolveRoot(ContentProvider.MODRINTH, instance, ProjectType.MOD, addon.project.id, null)
        // The copy keeps the file's name and download location but replaces both hashes, so the
        // bytes the server returns cannot verify.
        val tampered = root.copy(file = root.file.copy(sha1 = "0".repeat(40), sha512 = "0".repeat(128)))
        // Dependencies are left out, so only the root file is staged and the failure can come only
        // from its checksum.
        val plan = content.plan(instance, ProjectType.MOD, tampered, InstallTarget.Folder(ContentKind.MODS), withDependencies = false)
        assertFails { content.apply(plan) }
        assertEquals(emptySet(), names(mods(services, instance)))
        // The content staging area under tmp is empty afterwards, so a refused download leaves no
        // partial file behind.
        assertEquals(emptySet(), names(services.paths.tmp.resolve("content")))

        // A dependency without a release for Fabric makes the plan incomplete.
        val needy = content.resolveRoot(ContentProvider.MODRINTH, instance, ProjectType.MOD, "needs-forge-lib", null)
        // Planning succeeds even with an unresolvable dependency. The gap is reported only when
        // requireComplete checks the plan.
        val incomplete = content.plan(instance, ProjectType.MOD, needy, InstallTarget.Folder(ContentKind.MODS))
        val e = assertFailsWith<ContentException> { content.requireComplete(incomplete, instance) }
        assertEquals(ContentException.Kind.DEPENDENCY_MISSING, e.kind)
        // The incomplete plan is never applied, so the mods folder stays empty.
        assertEquals(emptySet(), names(mods(services, instance)))

        // A version of another project, and a project with nothing for this instance, are refused by name.
        assertEquals(ContentException.Kind.WRONG_PROJECT, assertFailsWith<ContentException> {
            // The project is corelib but the version id is the addon's, so resolveRoot rejects the
            // mismatch instead of installing the addon under corelib.
            content.resolveRoot(ContentProvider.MODRINTH, instance, ProjectType.MOD, "corelib", addon.id)
        }.kind)
        assertEquals(ContentException.Kind.NO_COMPATIBLE_VERSION, assertFailsWith<ContentException> {
            // skyblock-forge's only release is for Forge, so with no version id given there is
            // nothing compatible to pick.
            content.resolveRoot(ContentProvider.MODRINTH, instance, ProjectType.MOD, "skyblock-forge", null)
        }.kind)
    }

    @Test
    fun `P5-03 P5-04 CurseForge search goes through the proxy, All joins both sources, off-CDN files are refused, fingerprints identify`() = run { stubs, services ->
        catalog(stubs)
        // CurseForge content is served through the proxy handle of the same server. The services'
        // curseforgeApi talks to it.
        val curseforge = CurseForgeProxy.of(stubs)
        curseforge.addMod("skyblock-addon", "Skyblock Addon")
        curseforge.addMod("skyblock-forge-cf", "Skyblock Forge Edition")
        // This file's url points to a host other than the CurseForge CDN, which the install below
        // must refuse.
        val cfFile = curseforge.addFile("skyblock-addon", "2.0", listOf("1.20.1", "Fabric"), url = "https://files.example.invalid/skyblock-addon-2.0.jar")
        val cdnMod = curseforge.addMod("cdn-addon", "Cdn Addon")
        // No url is given for this file, and the comment at the later install says the server then
        // serves it from the CDN host.
        val cdn = curseforge.addFile("cdn-addon", "2.1", listOf("1.20.1", "Fabric"))
        // A Forge-only file, so this mod is filtered out of the Fabric search even though its name
        // matches.
        curseforge.addFile("skyblock-forge-cf", "1.0", listOf("1.20.1", "Forge"))
        val instance = fabric(services)

        // The query carries the game version and the Fabric loader. Only skyblock-addon has a
        // Fabric file that also matches the text; cdn-addon's name lacks "skyblock".
        val page = services.curseforgeApi.search(CfSearchQuery(text = "skyblock", gameVersion = "1.20.1", loader = CfLoader.FABRIC))
        assertEquals(listOf("skyblock-addon"), page.data.map { it.slug })

        // "All": one card for the project both sources list.
        val model = services.modTools.unifiedModel("test") { UnifiedQuery(text = "skyblock", target = instance) }
        model.ensureLoaded()
        // The loop polls every 20 ms until the model has loaded once, is idle and has a feed from
        // each of the two sources. withTimeout fails the test after 10 seconds.
        withTimeout(10_000) { while (!model.loadedOnce || model.loading || model.feeds.size < 2) delay(20) }
        // Both sources list skyblock-addon, and merged() yields a single item carrying both
        // sources rather than two cards.
        val item = model.merged().items.single()
        assertEquals(setOf(UnifiedSource.MODRINTH, UnifiedSource.CURSEFORGE), item.sources)

        // The launcher only downloads CurseForge files from the CurseForge CDN: a file elsewhere is refused.
        suspend fun install(id: Int) = services.content.apply(services.content.plan(instance, ProjectType.MOD,
            services.content.resolveRoot(ContentProvider.CURSEFORGE, instance, ProjectType.MOD, id.toString(), null), InstallTarget.Folder(ContentKind.MODS)))
        // page.data.single() is skyblock-addon, whose file lives off the CDN, so the install fails
        // with a user-facing error before anything is written.
        assertFailsWith<UserFacingException> { install(page.data.single().id) }
        assertEquals(emptySet(), names(mods(services, instance)))

        // The same file got by hand is recognised by its CurseForge fingerprint.
        Files.write(Files.createDirectories(mods(services, instance)).resolve(cfFile.fileName), cfFile.bytes)
        // With no install record, the only way to recognise the file is its content. identify
        // reports the CurseForge project id that matches the file's fingerprint.
        val identified = services.content.identify(instance.id).files.single()
        assertEquals(cfFile.mod.id.toString(), identified.curseforge?.projectId)
        assertEquals(null, identified.match)

        // A file on the CDN (edge.forgecdn.net, served by the stand-in) installs.
        install(cdnMod.id)
        // The bytes are compared whole, so the saved file is the served file.
        assertTrue(Files.readAllBytes(mods(services, instance).resolve(cdn.fileName)).contentEquals(cdn.bytes))
    }

    @Test
    fun `P5-04 installed mods are identified, disabled, enabled, trashed and restored`() = run { stubs, services ->
        val (_, addon) = catalog(stubs)
        val instance = fabric(services)
        searchAndInstall(services, instance, "skyblock")
        val content = services.content

        // identify builds the snapshot that ties each file to its project. The display name below
        // comes from the project title "Skyblock Addon".
        val snapshot = content.identify(instance.id)
        val file = snapshot.files.single { it.fileName == addon.fileName }
        assertEquals(addon.project.id, file.ref(ContentProvider.MODRINTH)?.projectId)
        assertEquals("Skyblock Addon", file.displayName)

        // Disabling renames the file by appending .disabled and returns the new path. The file
        // stays in the mods folder.
        val disabled = content.setEnabled(instance.id, file, false)
        assertEquals("${addon.fileName}.disabled", disabled.name)
        // setEnabled updates the snapshots state. The entry is found by baseName because its
        // fileName now carries the .disabled suffix.
        val off = content.snapshots.value.getValue(instance.id).files.single { it.baseName == addon.fileName }
        assertFalse(off.enabled)
        // Enabling strips the suffix again, giving back the original file name.
        assertEquals(addon.fileName, content.setEnabled(instance.id, off, true).name)

        // A fresh scan is needed because the earlier entries point at paths that have since been
        // renamed.
        val on = content.scan(instance.id).files.single { it.fileName == addon.fileName }
        // trash returns a handle that restore takes back. The test checks that the file leaves the
        // folder and the snapshot at once.
        val trashed = content.trash(instance.id, on)
        assertFalse(mods(services, instance).resolve(addon.fileName).exists())
        assertTrue(content.snapshots.value.getValue(instance.id).files.none { it.baseName == addon.fileName })
        content.restore(instance.id, trashed, ContentKind.MODS)
        // The restored file has the original digest, so trashing kept the bytes intact.
        assertEquals(addon.sha1, sha1(mods(services, instance).resolve(addon.fileName)))

        // Enabling over a file of the same name is refused rather than overwriting it.
        val again = content.scan(instance.id).files.single { it.fileName == addon.fileName }
        // A file named like the disabled form now sits beside the enabled jar, so disabling would
        // rename onto it.
        Files.copy(again.path, again.path.resolveSibling("${addon.fileName}.disabled"))
        // setEnabled refuses with FILE_EXISTS rather than replacing that file.
        assertEquals(ContentException.Kind.FILE_EXISTS, assertFailsWith<ContentException> { content.setEnabled(instance.id, again, false) }.kind)
    }

    @Test
    fun `P5-05 an update replaces the installed file by the newer release and keeps it disabled when it was`() = run { stubs, services ->
        val (core, addon) = catalog(stubs)
        val instance = fabric(services)
        searchAndInstall(services, instance, "skyblock")
        val content = services.content
        // Identifying before checkUpdates lets it know which project each file belongs to.
        content.identify(instance.id)
        // Core Lib is disabled before the update to show that the disabled state survives the
        // replacement.
        content.setEnabled(instance.id, content.scan(instance.id).files.single { it.fileName == core.fileName }, false)
        // Nothing newer than the installed releases exists yet, so the list is empty.
        assertEquals(emptyList(), content.checkUpdates(instance))

        val newer = ModrinthApi.of(stubs).release("skyblock-addon", "2.1", listOf("1.20.1"), listOf("fabric"), requires = listOf("corelib"))
        val newCore = ModrinthApi.of(stubs).release("corelib", "1.1", listOf("1.20.1"), listOf("fabric"))
        // A release for another game version is no update for this instance.
        ModrinthApi.of(stubs).release("skyblock-addon", "3.0", listOf("1.21"), listOf("fabric"))
        // The files are identified again before the second check, after the new releases were
        // published.
        content.identify(instance.id)
        val updates = content.checkUpdates(instance)
        // Exactly the two 1.20.1 Fabric releases are offered: 2.1 for the addon and 1.1 for
        // corelib. The 3.0 release for 1.21 is not among them.
        assertEquals(setOf("2.1", "1.1"), updates.map { it.latest.versionNumber }.toSet())

        content.applyUpdates(instance, updates).join()
        // The old files are gone. The new corelib file carries the .disabled suffix because the
        // file it replaced was disabled.
        assertEquals(setOf(newer.fileName, "${newCore.fileName}.disabled"), names(mods(services, instance)))
        assertEquals(newer.sha1, sha1(mods(services, instance).resolve(newer.fileName)))
        assertFalse(mods(services, instance).resolve(addon.fileName).exists())
    }

    @Test
    fun `P5-05 a CurseForge mod for the mirror's version updates to its newer file, whose changelog is shown`() = run { stubs, services ->
        val curseforge = CurseForgeProxy.of(stubs)
        val mod = curseforge.addMod("cdn-addon", "Cdn Addon")
        // Mirror.VERSION is used both for the file's game version and for the instance, so the
        // file matches the instance.
        curseforge.addFile("cdn-addon", "1.0", listOf(Mirror.VERSION, "Fabric"))
        val instance = services.instances.create(NewInstance("Modded", Mirror.VERSION, LoaderType.FABRIC, "0.15.0"))
        val content = services.content
        content.apply(content.plan(instance, ProjectType.MOD, content.resolveRoot(ContentProvider.CURSEFORGE, instance, ProjectType.MOD,
            mod.id.toString(), null), InstallTarget.Folder(ContentKind.MODS)))
        // The changelog is stored as HTML and is expected back unchanged.
        val newer = curseforge.addFile("cdn-addon", "1.1", listOf(Mirror.VERSION, "Fabric"), changelog = "<p>Faster chunks</p>")
        content.identify(instance.id)
        // single() requires exactly one update: the 1.1 file replacing 1.0.
        val update = content.checkUpdates(instance).single()
        // changelogs returns the text of the newer file as stored, markup included.
        assertEquals(listOf("<p>Faster chunks</p>"), content.changelogs(instance, update).map { it.text })
        content.applyUpdates(instance, listOf(update)).join()
        // Only the newer file remains, so the update removed the 1.0 file.
        assertEquals(setOf(newer.fileName), names(mods(services, instance)))
    }

    @Test
    fun `P5-06 the pre-launch check flags a missing dependency and its fix installs it and clears the dialog`() = run { stubs, services ->
        val (core, addon) = catalog(stubs)
        val instance = fabric(services)
        // The addon's jar arrives on its own (dropped in by hand), without the library it declares.
        val dir = Files.createDirectories(mods(services, instance))
        // Writing the jar by hand skips dependency resolution, so the folder lacks corelib.
        Files.write(dir.resolve(addon.fileName), addon.bytes)
        val preLaunch = services.modTools.preLaunch

        // request takes a callback, empty here. A launch that has problems is held in pending,
        // which the next line awaits.
        preLaunch.request(instance.id) {}
        // The first non-null pending value is the held launch. The test fails if none appears
        // within 10 seconds.
        val held = withTimeout(10_000) { preLaunch.pending.filterNotNull().first() }
        val problem = assertIs<ModProblem.MissingDependency>(held.problems.single())
        // The problem names the dependency by the slug the addon's release declares.
        assertEquals("corelib", problem.dependencyId)
        val fix = problem.fixes.filterIsInstance<ModFix.InstallDependency>().single()
        // offer resolves the fix to a concrete candidate whose project id is corelib's, which the
        // fix then installs.
        assertEquals(core.project.id, preLaunch.offer(instance, fix)?.candidate?.projectId)

        // The dialog's fix button: the re-checked list replaces the problems shown.
        applyFixAndRefresh(preLaunch, instance, fix, services, mutableStateOf(fix))
        assertEquals(emptyList(), preLaunch.pending.value?.problems)
        // corelib's digest matches, so the fix downloaded the published jar.
        assertEquals(core.sha1, sha1(dir.resolve(core.fileName)))
    }

    @Test
    fun `P5-08 mod sets switch the instance between saved on-off states`() = run { stubs, services ->
        val (core, addon) = catalog(stubs)
        val instance = fabric(services)
        searchAndInstall(services, instance, "skyblock")
        val content = services.content
        val sets = services.modSets

        // Both mods are enabled when Everything is saved.
        sets.save(instance.id, "Everything")
        content.setEnabled(instance.id, content.scan(instance.id).files.single { it.fileName == addon.fileName }, false)
        // Lite records the addon as disabled, and saving it makes Lite the active set.
        sets.save(instance.id, "Lite")
        assertEquals("Lite", sets.read(instance.id).active)

        // The lowercase name still finds "Everything", and the stored name keeps its original
        // case.
        val result = sets.apply(instance.id, "everything")
        // One file changes state: the addon is enabled again, while corelib was already on.
        assertEquals(1, result.enabled)
        // No .disabled suffix remains, so every file is enabled again.
        assertEquals(setOf(addon.fileName, core.fileName), names(mods(services, instance)))
        assertEquals("Everything", sets.read(instance.id).active)

        // A name made only of spaces is rejected with a user-facing error.
        assertFailsWith<UserFacingException> { sets.save(instance.id, "   ") }
        // Applying a set that was never saved is rejected the same way.
        assertFailsWith<UserFacingException> { sets.apply(instance.id, "Missing") }
    }

    /** The user signs in as in the launcher: registers, then fills in the sign-in form in the browser it opens. */
    private suspend fun signIn(stubs: StubServer, services: AppServices) {
        // Redirects are followed so that the form post lands where the sign-in flow points, as a
        // browser would.
        val browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        // The response body is discarded; the steps after each post check only the effect, not the
        // reply.
        fun post(url: String, type: String, body: String) = browser.send(
            HttpRequest.newBuilder(URI(url)).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.discarding(),
        )
        // The account is created directly on the server's api endpoint before the launcher's
        // sign-in starts.
        post("${stubs.url("api")}/v1/auth/register", "application/json", """{"email":"rater@example.org","password":"correct horse","name":"Rater"}""")
        // signIn hands over the url it would open in a browser, and the lambda posts the
        // credentials there as a form, playing the user's part.
        services.allavel.signIn { url -> post(url, "application/x-www-form-urlencoded", "email=rater%40example.org&password=correct+horse") }
        assertTrue(services.allavel.isSignedIn)
    }

    @Test
    fun `P5-12 a signed-in user rates an installed mod with a tip, sees it summarised, reports and deletes it`() = run { stubs, services ->
        val (_, addon) = catalog(stubs)
        val instance = fabric(services)
        searchAndInstall(services, instance, "skyblock")
        services.content.identify(instance.id)
        signIn(stubs, services)
        val ratings = services.ratings
        val target = RatingTarget(ContentProvider.MODRINTH, addon.project.id)

        // installedCopies looks through every instance's snapshot for files of the target project.
        // This works only because identify ran after the install; single() requires exactly one
        // copy.
        val copy = RatingsRules.installedCopies(target, services.instances.instances) { services.content.snapshots.value[it.id]?.files.orEmpty() }.single()
        assertEquals(addon.sha1, copy.sha1)
        // Stars out of range never reach the service.
        assertFailsWith<IllegalArgumentException> { services.allavel.authorized { ratings.save(it, target, RatingInput(6, copy, null)) } }
        // The service refuses a tip with a link; the sheet shows its own text for that.
        val link = assertFails { services.allavel.authorized { ratings.save(it, target, RatingInput(4, copy, "see https://example.org")) } }
        // errorText gives text for the failure from the link tip, so the sheet has something of
        // its own to show.
        assertTrue(RatingsRules.errorText(link) != null)
        // The server stored no rating, so neither refused attempt was saved.
        assertEquals(emptyMap(), RatingsApi.of(stubs).ratings.toMap())

        // The tip is sent with surrounding spaces; the check below shows it stored trimmed.
        val saved = services.allavel.authorized { ratings.save(it, target, RatingInput(5, copy, "  Works with corelib 1.0  ")) }
        // One rating exists, and it reports the mod as installed because it came with an installed
        // copy.
        assertEquals(1 to 1, saved.summary.count to saved.summary.reportedInstalled)
        // worksOn derives the game version and loader pairs from the summary. Here there is one
        // pair, from the instance the copy came from.
        assertEquals(listOf("1.20.1" to "fabric"), RatingsRules.worksOn(ratings.summary(target)).map { it.mcVersion to it.loader })
        val tip = ratings.tips(target).tips.single()
        assertEquals("Works with corelib 1.0", tip.tip)
        assertEquals(5, services.allavel.authorized { ratings.mine(it, target) }?.stars)

        // The report reaches the server with the tip's id and the reason given, as the next check
        // shows.
        services.allavel.authorized { ratings.report(it, tip.id, "spam") }
        assertEquals(listOf(tip.id to "spam"), RatingsApi.of(stubs).reports)
        services.allavel.authorized { ratings.delete(it, target) }
        assertEquals(null, services.allavel.authorized { ratings.mine(it, target) })
        // After deletion, mine returns null and the summary's count drops back to 0.
        assertEquals(0, ratings.summary(target).count)
    }

    @Test
    fun `P5-10 opted-in modpack installs are reported once and come back as trending cards`() = run { stubs, services ->
        val modrinth = ModrinthApi.of(stubs)
        // The project is published with type modpack, so the cards below come from the modpack
        // list.
        val pack = modrinth.publish("sky-pack", "Sky Pack", type = "modpack")
        val trending = Trending.of(services)
        // Each call creates an instance and then marks it as installed from the Sky Pack modpack
        // by setting its modpack origin.
        fun installPack(name: String) = services.instances.create(NewInstance(name, "1.20.1", LoaderType.FABRIC, "0.15.0")).also { i ->
            services.instances.update(i.id) { it.copy(modpack = ModpackOrigin(ContentProvider.MODRINTH, pack.id, "v1", "1.0", "Sky Pack")) }
        }

        // Not opted in: nothing is counted.
        installPack("Before")
        // Without opting in, onInstances and flush send nothing to the server.
        trending.onInstances()
        trending.flush()
        assertEquals(emptyMap(), TrendingApi.of(stubs).installs.toMap())

        // Both the TRENDING beta feature and shareInstallCounts are switched on before optedIn is
        // called.
        services.settings.update { it.withBeta(BetaFeature.TRENDING, true).copy(shareInstallCounts = true) }
        trending.optedIn()
        // The After instance is therefore created at least 5 ms after optedIn ran.
        Thread.sleep(5)
        installPack("After")
        trending.onInstances()
        // onInstances runs twice, yet one install reaches the server, so the same instance is not
        // counted again.
        trending.onInstances()
        trending.flush()
        // Only the After instance's pack is recorded; the Before instance, created before opting
        // in, is not.
        assertEquals(listOf(pack.id), TrendingApi.of(stubs).installs.values.map { it.projectId })

        // The cards are built from the server's modpack list and carry the title and an install
        // count of 1.
        val cards = loadTrendingCards(trending.client.list("modpack"), services)
        assertEquals(listOf(Triple(pack.id, "Sky Pack", 1)), cards.map { Triple(it.projectId, it.title, it.installs) })
    }

    /** P5-10: a finished mod install is reported for trending only while the user shares install counts. */
    @Test
    fun `P5-10 an opted-in mod install is reported without its dependency, and nothing while sharing is off`() = run { stubs, services ->
        val (_, addon) = catalog(stubs)
        val trending = Trending.of(services)
        // This install finishes while sharing is still off.
        searchAndInstall(services, fabric(services, "Before"), "skyblock")
        services.settings.update { it.withBeta(BetaFeature.TRENDING, true).copy(shareInstallCounts = true) }
        trending.flush()
        // Turning sharing on later does not report the earlier install.
        assertEquals(emptyMap(), TrendingApi.of(stubs).installs.toMap())

        searchAndInstall(services, fabric(services, "After"), "skyblock")
        trending.flush()
        // A single entry is recorded, for the addon with provider "modrinth". The corelib
        // dependency installed with it is not reported.
        assertEquals(listOf("modrinth" to addon.project.id), TrendingApi.of(stubs).installs.values.map { it.provider to it.projectId })
    }

    @Test
    fun `P5-09 a mod watch reports the first release for the watched game version once`() = run { stubs, services ->
        val (_, addon) = catalog(stubs)
        val watches = ModWatches.of(services)
        // The watch targets 1.21 with Fabric, and the catalog only has 1.20.1 releases, so the
        // first run finds nothing.
        watches.watch(ContentProvider.MODRINTH, addon.project.id, "Skyblock Addon", "mod", "1.21", LoaderType.FABRIC, null)
        assertTrue(watches.isWatched(ContentProvider.MODRINTH, addon.project.id, "1.21", LoaderType.FABRIC))
        assertEquals(emptyList(), watches.runOnce())

        // This release is for 1.21 but for Forge, so it does not satisfy a Fabric watch.
        ModrinthApi.of(stubs).release("skyblock-addon", "3.0-forge", listOf("1.21"), listOf("forge"))
        assertEquals(emptyList(), watches.runOnce())
        ModrinthApi.of(stubs).release("skyblock-addon", "3.0", listOf("1.21"), listOf("fabric"))
        // The first matching release is reported once, for the watched project.
        assertEquals(listOf(addon.project.id), watches.runOnce().map { it.projectId })
        // The watch records the version it found.
        assertEquals("3.0", watches.state.value.watches.single().foundVersion)
        // Running again reports nothing, even though the matching release still exists.
        assertEquals(emptyList(), watches.runOnce())

        watches.unwatch(ContentProvider.MODRINTH, addon.project.id, "1.21", LoaderType.FABRIC)
        // Unwatching removes the only watch, leaving the state empty.
        assertEquals(emptyList(), watches.state.value.watches)
    }

    @Test
    fun `P5-11 a connected Modrinth account lists its collections and a collection installs into an instance`() = run { stubs, services ->
        val (core, addon) = catalog(stubs)
        val forgeOnly = ModrinthApi.of(stubs).publish("forge-lib", "Forge Lib")
        ModrinthApi.of(stubs).release("forge-lib", "1.0", listOf("1.20.1"), listOf("forge"))
        val modrinthUsers = ModrinthCollectionsApi.of(stubs)
        val me = modrinthUsers.addUser("steve")
        val other = modrinthUsers.addUser("alex")
        // The Sky collection mixes a Fabric-compatible project with a Forge-only one, so the check
        // below has one of each kind.
        val sky = modrinthUsers.addCollection(me, "Sky", listOf(addon.project.id, forgeOnly.id))
        modrinthUsers.addCollection(me, "Secret", listOf(core.project.id), private = true)
        // A private collection owned by another user, which the signed-in account must not be able
        // to open.
        val theirs = modrinthUsers.addCollection(other, "Theirs", listOf(core.project.id), private = true)
        val instance = fabric(services)
        val account = services.modrinthAccount

        // A token Modrinth does not know is refused and not kept.
        assertFailsWith<UserFacingException> { account.connect("mrp_" + "x".repeat(32)) }
        assertEquals(null, account.state.value.user)
        // Spaces and a trailing newline around the token are tolerated, and the account connects
        // as steve.
        assertEquals("steve", account.connect("  ${me.token}\n").username)

        // The list holds both of the user's own collections, the private one included, and not
        // alex's.
        assertEquals(setOf("Sky", "Secret"), account.collections().collections.map { it.name }.toSet())
        // Opening another user's private collection by URL is refused.
        assertFailsWith<UserFacingException> { account.collection("https://modrinth.com/collection/${theirs.id}") }
        val collection = account.collection("https://modrinth.com/collection/${sky.id}")
        val installer = CollectionInstaller(services.content)
        // check splits the collection into projects that can install here and skipped ones.
        // forge-lib is skipped because it has only a Forge release.
        val check = installer.check(instance, account.projects(collection.projects))
        assertEquals(listOf(addon.project.id), check.ready.map { it.project.id })
        assertEquals(listOf(forgeOnly.id), check.skipped.map { it.projectId })

        installer.install(instance, check.ready)
        // Installing the ready addon also brings corelib as its required dependency.
        assertEquals(setOf(addon.fileName, core.fileName), names(mods(services, instance)))
    }

    @Test
    fun `P5-07 the boost offers the catalog mods the instance lacks, installs the chosen ones and undoes them`() = run { stubs, services ->
        val modrinth = ModrinthApi.of(stubs)
        // Each boost mod is published under the catalog's own projectId, so the plan can match
        // releases to catalog entries.
        val versions = listOf(BoostRules.SODIUM, BoostRules.LITHIUM).associateWith { mod ->
            modrinth.publish(mod.slug, mod.title, id = mod.projectId)
            modrinth.release(mod.slug, "1.0", listOf("1.20.1"), listOf("fabric"))
        }
        val instance = fabric(services)
        // Lithium is there already (dropped in by hand); the rest of the catalog has no release here.
        val lithium = versions.getValue(BoostRules.LITHIUM)
        // Lithium's jar is written by hand, so the plan must recognise it from the file itself.
        Files.write(Files.createDirectories(mods(services, instance)).resolve(lithium.fileName), lithium.bytes)
        val boost = services.modTools.boost

        val items = boost.plan(instance).items.associateBy { it.mod }
        // Sodium is offered with the version just published as its candidate.
        assertEquals(versions.getValue(BoostRules.SODIUM).id, items.getValue(BoostRules.SODIUM).candidate?.versionId)
        assertEquals(BoostSkip.INSTALLED, items.getValue(BoostRules.LITHIUM).skip)
        // FERRITE was never published, so it has no release for this instance.
        assertEquals(BoostSkip.NO_VERSION, items.getValue(BoostRules.FERRITE).skip)

        // Only Sodium is chosen. The memory setting is applied along with it, and a null jvmFlags
        // is passed.
        boost.apply(instance, listOf(items.getValue(BoostRules.SODIUM)), maxMemoryMb = 6144, jvmFlags = null).join()
        val sodium = versions.getValue(BoostRules.SODIUM)
        assertEquals(setOf(lithium.fileName, sodium.fileName), names(mods(services, instance)))
        assertEquals(6144, services.instances.require(instance.id).settings.maxMemoryMb)
        // The applied record lists only what the boost installed, so Lithium, which was already
        // there, is not in it.
        assertEquals(listOf(BoostRules.SODIUM.projectId), boost.applied(instance.id)?.installedProjectIds)

        boost.undo(instance).join()
        // Undo removes Sodium but keeps Lithium, which the boost did not install.
        assertEquals(setOf(lithium.fileName), names(mods(services, instance)))
        // The instance value read before the boost still holds the original memory setting, which
        // undo restored.
        assertEquals(instance.settings.maxMemoryMb, services.instances.require(instance.id).settings.maxMemoryMb)
        assertEquals(null, boost.applied(instance.id))
    }
}
