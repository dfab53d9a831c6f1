/*
 * Tests the library and instance-management services end to end. Each test works on real
 * AppServices rooted in its own temporary folder, and the stub servers, including the game-file
 * mirror, start when the test class is constructed and close after each test. Services come from
 * launcher(), which records each instance for closing and switches on every beta in BETAS; tests
 * that need a beta off remove it again. Persistence is checked by reading the data folder back
 * through a fresh InstanceManager, and background work is awaited through returned jobs or by
 * polling the file system under a timeout. The mod and sqlite helpers write fixture files by hand:
 * minimal Fabric mod jars and a two-page SQLite database.
 */
package com.allavel.launcher

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.ShortcutLocation
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.bulk.bulkActions
import com.allavel.launcher.features.compare.DiffState
import com.allavel.launcher.features.compare.SettingKey
import com.allavel.launcher.features.compare.instanceCompare
import com.allavel.launcher.features.gameprofiles.GameProfiles
import com.allavel.launcher.features.gameprofiles.OptionCategory
import com.allavel.launcher.features.importer.InstanceChoice
import com.allavel.launcher.features.importer.ItemStatus
import com.allavel.launcher.features.importer.MigrationPlan
import com.allavel.launcher.features.importer.launcherImport
import com.allavel.launcher.features.instancetools.DuplicateOptions
import com.allavel.launcher.features.instancetools.instanceTools
import com.allavel.launcher.features.instancetools.setLaunchAccount
import com.allavel.launcher.features.instancetools.setNotes
import com.allavel.launcher.features.java.javaManager
import com.allavel.launcher.features.library.InstanceDialog
import com.allavel.launcher.features.library.DropBox
import com.allavel.launcher.features.library.LibraryDrag
import com.allavel.launcher.features.library.ModpackDownloads
import com.allavel.launcher.features.library.applyLibraryDrop
import com.allavel.launcher.features.library.hitDropTarget
import com.allavel.launcher.features.library.librarySorted
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.core.settings.LibrarySort
import com.allavel.launcher.features.library.InstanceShortcuts
import com.allavel.launcher.features.library.ProbeState
import com.allavel.launcher.features.library.VersionPickerState
import com.allavel.launcher.features.library.changeVersionCheckpoint
import com.allavel.launcher.features.library.deleteInstance
import com.allavel.launcher.features.library.probeJavaPath
import com.allavel.launcher.features.logs.LogFile
import com.allavel.launcher.features.logs.LogFiles
import com.allavel.launcher.features.logs.mclogs
import com.allavel.launcher.features.portable.portableBundle
import com.allavel.launcher.features.repair.ProblemKind
import com.allavel.launcher.features.repair.instanceRepair
import com.allavel.launcher.features.restorepoints.RestoreReason
import com.allavel.launcher.features.restorepoints.restorePoints
import com.allavel.launcher.features.sharedfolders.FolderState
import com.allavel.launcher.features.sharedfolders.SharedFolders
import com.allavel.launcher.features.sharedfolders.SharedKind
import com.allavel.launcher.features.storage.CleanupAction
import com.allavel.launcher.features.storage.StorageCategory
import com.allavel.launcher.features.storage.dedup
import com.allavel.launcher.features.storage.storage
import com.allavel.launcher.features.trash.launcherTrash
import com.allavel.launcher.game.GameSpec
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.LibraryOrder
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.instances.TagColor
import com.allavel.stubs.Mirror
import com.allavel.stubs.Stubs
import java.net.URI
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Part 3, the library and instance management (P3-01 .. P3-15), through the services the Library section, the
 * instance page and Settings › Storage call, on a data folder of the test's own; the mirror stand-in serves the
 * game files where an instance is installed.
 */
class LibraryTest {
    /**
     * A fresh temporary folder for each test; every launcher's data folder lives under it.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Started as the test instance is built, so the mirror is serving before any launcher asks it
     * for files; closed in cleanUp.
     */
    private val stubs = Stubs.start()
    /**
     * Every AppServices made by launcher, closed after the test.
     */
    private val opened = mutableListOf<AppServices>()
    /**
     * The default launcher on root/data, built on first use; a test that needs a second launcher
     * calls launcher with another name.
     */
    private val services by lazy { launcher("data") }

    @AfterTest
    fun cleanUp() {
        // Launchers are closed before the stub servers they may still be using.
        opened.forEach { it.close() }
        stubs.close()
    }

    /**
     * Folders, tags and a custom order are set through one manager and read back from disk by
     * another.
     */
    @Test
    fun `P3-01 folders, tags and a custom order organise the library and are kept on disk`() {
        val (a, b, c) = listOf("Alpha", "Beta", "Gamma").map { services.instances.create(NewInstance(it, Mirror.VERSION)) }
        // The surrounding spaces are trimmed, so the folder is stored as Modded.
        val folder = services.instances.createFolder("  Modded  ")
        services.instances.moveToFolder(b.id, folder.id)
        val tag = services.instances.createTag("PvP", TagColor.RED)
        services.instances.setTagged(c.id, tag.id, true)
        // Moving c to index 0 of the current order a, b, c gives c, a, b.
        services.instances.moveInOrder(c.id, 0, listOf(a.id, b.id, c.id))

        // What the Library screen lists after a restart: the file on disk, read by a fresh manager.
        val again = InstanceManager(services.paths)
        // A new InstanceManager on the same paths sees only what was written to disk.
        assertEquals("Modded", again.folders.single().name)
        assertEquals(folder.id, again.get(b.id)?.folderId)
        assertEquals(setOf(tag.id), again.get(c.id)?.tags)
        assertEquals(listOf(c.id, a.id, b.id), LibraryOrder.sorted(again.instances, again.state.value.order).map { it.id })

        // Deleting a folder or a tag detaches it and keeps the instances.
        services.instances.deleteFolder(folder.id)
        // Deleting the folder and the tag must detach them from b and c without removing either
        // instance.
        services.instances.deleteTag(tag.id)
        assertNull(services.instances.get(b.id)?.folderId)
        assertEquals(emptySet(), services.instances.get(c.id)?.tags)
        assertEquals(3, services.instances.instances.size)
    }

    /** P3-01 in the Library: a card dropped on a folder heading moves there; dropped on a card it takes that card's place. */
    @Test
    fun `P3-01 a card dragged into a folder and onto another card keeps its folder and place after a restart`() {
        val (a, b, c) = listOf("Alpha", "Beta", "Gamma").map { services.instances.create(NewInstance(it, Mirror.VERSION)) }
        val folder = services.instances.createFolder("Modded")
        // A blank name falls back to Folder instead of being kept empty.
        assertEquals("Folder", services.instances.createFolder("   ").name, "an empty folder name is not kept")
        // Sorting by name makes the starting row Alpha, Beta, Gamma, which matches the boxes laid
        // out in drop.
        services.settings.update { it.copy(librarySort = LibrarySort.NAME) }
        // Builds the boxes the Library grid would have, finds what the point hits, and applies the
        // drop against the list as currently sorted.
        fun drop(id: String, x: Float, y: Float) {
            // The grid as laid out: the folder's heading over a row of the three cards.
            val boxes = listOf(DropBox(LibraryDrag.folderKey(folder.id), 0, 0, 900, 40)) +
                listOf(a, b, c).mapIndexed { i, it -> DropBox(it.id, i * 300, 50, 280, 200) }
            // Reading DropBox's numbers as x, y, width and height, the heading spans x 0 to 900
            // and y 0 to 40, and the cards start at x 0, 300 and 600, each 280 wide from y 50; the
            // point (400, 100) therefore falls on Beta.
            val target = assertNotNull(hitDropTarget(boxes, id, x, y, { LibraryDrag.UNGROUPED_KEY }))
            // The drop is applied to the order shown at that moment, so its effect depends on the
            // sort in force.
            applyLibraryDrop(services, id, target, librarySorted(services.instances.state.value, services.settings.current.librarySort))
        }
        drop(a.id, 100f, 20f)  // onto the folder's heading
        drop(c.id, 400f, 100f) // onto Beta's card
        // After the drops the sort has become CUSTOM, so the dragged positions are what the
        // library shows.
        assertEquals(LibrarySort.CUSTOM, services.settings.current.librarySort)

        // Read back through a new manager: a sits in the folder, and c, dropped on Beta, has taken
        // Beta's place and pushed it after, giving a, c, b.
        val again = InstanceManager(services.paths).state.value
        assertEquals(folder.id, again.instances.single { it.id == a.id }.folderId)
        assertEquals(listOf(a.id, c.id, b.id), librarySorted(again, LibrarySort.CUSTOM).map { it.id })
    }

    /** P1-12: a modpack install shows on the Library's downloads card, whose Cancel ends it. */
    @Test
    fun `P1-12 a modpack download listed in the Library is cancelled`(): Unit = runBlocking {
        // Completed by the install body once it runs, so the task is known to exist before it is
        // looked up.
        val started = CompletableDeferred<Unit>()
        // The body never finishes on its own; only cancellation ends it.
        val job = services.modpacks.launchInstall("Sky Pack") { started.complete(Unit); kotlinx.coroutines.awaitCancellation() }
        withTimeout(10_000) { started.await() }
        // The one running task in a group that the Library's downloads card lists.
        val task = services.tasks.tasks.value.values.single { it.group in ModpackDownloads.GROUPS }
        assertTrue(ModpackDownloads.cancellable(task))
        services.tasks.cancel(task.key)
        withTimeout(10_000) { job.join() }
        assertTrue(job.isCancelled)
        // The cancelled install leaves no instance behind.
        assertTrue(services.instances.instances.isEmpty())
    }

    /**
     * Replays the version picker and the create dialog: the manifest's versions, Fabric's
     * supported versions and builds, then creating the instance and installing its version from
     * the mirror.
     */
    @Test
    fun `P3-02 a new instance is picked from the version manifest and installed from the mirror`(): Unit = runBlocking {
        // What the version picker loads and offers, then what the create dialog does with its choice.
        val manifest = services.versionManifest.get()
        // The picker is filled the way the dialog fills it once the manifest has loaded, with the
        // latest release preselected.
        val picker = VersionPickerState().apply {
            versions = manifest.versions
            minecraftVersion = manifest.latest.release
        }
        assertEquals(Mirror.VERSIONS, picker.visibleVersions().map { it.id })
        // A version with the default loader is enough to create.
        assertTrue(picker.isComplete())
        picker.loader = LoaderType.FABRIC
        assertFalse(picker.isComplete(), "a loader without a build is not complete")
        // What the picker loads for Fabric: the game versions Fabric supports, then the builds of the chosen one.
        picker.supported = services.loaderMeta.supportedGameVersions(LoaderType.FABRIC)
        // Fabric's supported game versions from the loader metadata are exactly the versions the
        // mirror serves.
        assertEquals(Mirror.VERSIONS.toSet(), picker.supported)
        picker.loaderVersions = services.loaderMeta.versions(LoaderType.FABRIC, picker.minecraftVersion!!)
        // Choosing the first listed build completes the Fabric selection.
        picker.loaderVersion = picker.loaderVersions!!.first().version
        assertTrue(picker.isComplete())
        picker.loader = LoaderType.VANILLA

        // An empty name is replaced by the version id.
        val instance = services.instances.create(NewInstance("", picker.minecraftVersion!!))
        assertEquals(Mirror.VERSION, instance.name)
        // Creating an instance makes its game folder at once; the version itself is installed
        // separately below.
        assertTrue(Files.isDirectory(services.instances.gameDir(instance.id)))
        // Downloads the version from the mirror, and its JSON lands in the shared versions folder.
        val resolved = services.installer.installVersion(GameSpec(instance.minecraftVersion))
        assertNotNull(resolved)
        assertTrue(Files.isRegularFile(services.paths.versionJson(Mirror.VERSION)))
    }

    /**
     * Settings, notes and the launch account are written and read back from disk, then
     * probeJavaPath is tried on a real Java, a relative path, a missing file and a script that is
     * not Java.
     */
    @Test
    fun `P3-03 instance settings, notes and account are kept and the Java path is probed`() {
        val instance = services.instances.create(NewInstance("Settings", Mirror.VERSION))
        // The Java running this test, so the probe has a real binary to start.
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        services.instances.updateSettings(instance.id) {
            it.copy(minMemoryMb = 1024, maxMemoryMb = 4096, jvmArgs = "-XX:+UseG1GC", javaPath = java, preLaunchCommand = "echo hi")
        }
        // Notes keep their surrounding spaces, unlike names and folder names.
        services.instances.setNotes(instance.id, "  my notes  ")
        services.instances.setLaunchAccount(instance.id, "account-1")

        // A fresh manager reads the record saved on disk.
        val saved = InstanceManager(services.paths).require(instance.id)
        assertEquals(4096, saved.settings.maxMemoryMb)
        assertEquals("-XX:+UseG1GC", saved.settings.jvmArgs)
        assertEquals("echo hi", saved.settings.preLaunchCommand)
        assertEquals("account-1", saved.launchAccountId)
        assertEquals("  my notes  ", saved.notes)

        val found = assertIs<ProbeState.Found>(probeJavaPath(java))
        // The probed major version is the running JVM's feature release.
        assertEquals(Runtime.version().feature(), found.info.major)
        // A relative path is refused as NotAbsolute.
        assertEquals(ProbeState.NotAbsolute, probeJavaPath("bin/java"))
        // An absolute path to nothing is reported as Missing.
        assertEquals(ProbeState.Missing, probeJavaPath(root.resolve("nothing").toString()))
        // A file that exists but is a shell script is reported as NotJava.
        assertEquals(ProbeState.NotJava, probeJavaPath(root.resolve("fake-java").also { it.writeText("#!/bin/sh\n") }.toString()))
    }

    /**
     * Renames and re-icons an instance, deletes it to the trash through the Library's Delete
     * dialog, then clicks Undo on the notice and expects files, name and icon back.
     */
    @Test
    fun `P3-04 rename, re-icon and delete to the trash, then undo from the notice`(): Unit = runBlocking {
        val instance = services.instances.create(NewInstance("Survival", Mirror.VERSION))
        // A file in the game folder, to show that the trash keeps the files and gives them back.
        services.instances.gameDir(instance.id).resolve("options.txt").writeText("fov:0.5\n")
        assertEquals("Survival", services.instances.rename(instance.id, "   ").name, "a blank name keeps the name")
        services.instances.rename(instance.id, "Hardcore")
        services.instances.setIcon(instance.id, "creeper")

        val notice = CompletableDeferred<UserMessage>()
        // The collector is launched before the delete and cancelled once the notice has arrived.
        val collector = services.scope.launch { notice.complete(services.notifier.messages.first()) }
        deleteInstance(services, InstanceDialog.Delete(services.instances.require(instance.id))) {}
        val message = withTimeout(10_000) { notice.await() }
        collector.cancel()
        // Deletion removes both the record and the game folder.
        assertNull(services.instances.get(instance.id))
        assertFalse(services.instances.gameDir(instance.id).exists())
        // The trash holds one entry, under the new title and marked restorable.
        val entry = services.launcherTrash.entries().single()
        assertEquals("Hardcore", entry.title)
        assertTrue(entry.restorable)

        // The notice's Undo puts it back, with its files, name and icon.
        assertNotNull(message.action).onClick()
        // Undo restores in the background, so the record is polled for up to ten seconds.
        withTimeout(10_000) { while (services.instances.get(instance.id) == null) kotlinx.coroutines.delay(50) }
        val back = services.instances.require(instance.id)
        assertEquals("Hardcore", back.name)
        assertEquals("creeper", back.icon)
        assertEquals("fov:0.5\n", services.instances.gameDir(instance.id).resolve("options.txt").readText())
        // Restoring takes the entry out of the trash.
        assertTrue(services.launcherTrash.entries().isEmpty())
    }

    /**
     * Duplicates an instance with default options, saves it as a template, and creates a new
     * instance from that template.
     */
    @Test
    fun `P3-05 a duplicate leaves out the worlds and a template makes a new instance with its config`(): Unit = runBlocking {
        val instance = services.instances.create(NewInstance("Base", Mirror.VERSION))
        val dir = services.instances.gameDir(instance.id)
        // A world and a config file: the copy should keep the config but not the world.
        dir.resolve("saves/World").createDirectories().resolve("level.dat").writeText("world")
        dir.resolve("config").createDirectories().resolve("mod.toml").writeText("a = 1")
        services.instances.updateSettings(instance.id) { it.copy(maxMemoryMb = 3072) }

        // Default DuplicateOptions leave saves out; the suffix is added after a space, giving Base
        // (copy).
        services.instanceTools.duplicate(instance, DuplicateOptions(), "(copy)").join()
        val copy = services.instances.instances.single { it.name == "Base (copy)" }
        val copyDir = services.instances.gameDir(copy.id)
        assertEquals("a = 1", copyDir.resolve("config/mod.toml").readText())
        assertFalse(copyDir.resolve("saves").exists())
        assertEquals(3072, copy.settings.maxMemoryMb)

        val templates = services.instanceTools.templates
        val template = templates.save(instance.id, "My template")
        assertEquals(listOf(template.id), templates.templates.map { it.id })
        // startCreate returns the new record at once and fills its folder later, hence the polling
        // below.
        val made = templates.startCreate(template.id, "From template", null)
        withTimeout(30_000) { while (!services.instances.gameDir(made.id).resolve("config/mod.toml").exists()) kotlinx.coroutines.delay(50) }
        // The instance made from the template keeps the version and the 3072 MB maximum.
        assertEquals(Mirror.VERSION, made.minecraftVersion)
        assertEquals(3072, services.instances.require(made.id).settings.maxMemoryMb)
    }

    /**
     * Changing the version through the checkpoint path records the old version in a restore point,
     * and restoring that point brings back both the game and loader versions.
     */
    @Test
    fun `P3-06 changing the version takes a restore point first, which brings the old version back`(): Unit = runBlocking {
        val instance = services.instances.create(NewInstance("Modded", Mirror.VERSION, LoaderType.FABRIC, "0.15.0"))
        // A mod makes the instance non-empty; the automatic restore point test below shows that an
        // empty instance gets no automatic point.
        mod(services.instances.gameDir(instance.id).resolve("mods"), "sodium")

        changeVersionCheckpoint(services, instance, "1.21", LoaderType.FABRIC, "0.16.0")
        assertEquals("1.21", services.instances.require(instance.id).minecraftVersion)
        // Exactly one point, recording the version it was taken from.
        val point = services.restorePoints.list(instance.id).single()
        assertEquals(RestoreReason.VERSION_CHANGE, point.reason)
        assertEquals(Mirror.VERSION, point.minecraftVersion)
        // Its label names the version being moved to.
        assertContains(point.label, "1.21")

        services.restorePoints.restore(instance.id, point.id)
        val restored = services.instances.require(instance.id)
        assertEquals(Mirror.VERSION, restored.minecraftVersion)
        // The loader build comes back too, not only the game version.
        assertEquals("0.15.0", restored.loaderVersion)
    }

    /**
     * A manual restore point brings back a deleted mod; then repair finds a jar that is not a zip
     * and removes only that file.
     */
    @Test
    fun `P3-07 a restore point brings removed mods back and repair moves a damaged mod to the trash`(): Unit = runBlocking {
        val instance = services.instances.create(NewInstance("Data", Mirror.VERSION))
        val mods = services.instances.gameDir(instance.id).resolve("mods")
        val good = mod(mods, "lithium")
        // A manual point, made while lithium is present.
        val point = assertNotNull(services.restorePoints.create(instance.id, "before"))
        Files.delete(good)
        services.restorePoints.restore(instance.id, point.id)
        assertTrue(good.exists())

        // Sixty-four bytes of 7 do not form a zip, so the check flags the file as corrupt.
        val broken = mods.resolve("broken.jar").also { it.writeBytes(ByteArray(64) { 7 }) }
        val problems = services.instanceRepair.check(services.instances.require(instance.id))
        assertEquals(listOf(ProblemKind.CORRUPT_MOD), problems.map { it.kind })
        // repair returns the number of problems it fixed, here one.
        assertEquals(1, services.instanceRepair.repair(instance.id, problems))
        assertFalse(broken.exists())
        assertTrue(good.exists())
        // A second check finds nothing left.
        assertTrue(services.instanceRepair.check(services.instances.require(instance.id)).isEmpty())
    }

    /**
     * Compares two instances on settings, config files and content, then copies the memory setting
     * and a config file that only A has from A to B; the version setting cannot be copied.
     */
    @Test
    fun `P3-08 two instances are compared and a setting and a config file are copied across`() {
        val a = services.instances.create(NewInstance("A", Mirror.VERSION))
        val b = services.instances.create(NewInstance("B", Mirror.VERSION))
        // Only A gets custom memory, so the memory row differs.
        services.instances.updateSettings(a.id) { it.copy(minMemoryMb = 1024, maxMemoryMb = 6144) }
        services.instances.gameDir(a.id).resolve("config").createDirectories().resolve("only-a.json").writeText("{}")
        // both.json exists in both instances with different contents; only-a.json exists only in
        // A.
        services.instances.gameDir(a.id).resolve("config/both.json").writeText("{\"a\":1}")
        services.instances.gameDir(b.id).resolve("config").createDirectories().resolve("both.json").writeText("{\"a\":2}")
        mod(services.instances.gameDir(a.id).resolve("mods"), "sodium")

        val comparison = services.instanceCompare.compare(a.id, b.id)
        assertTrue(comparison.sameGame)
        assertEquals(DiffState.DIFFERENT, comparison.settings.single { it.key == SettingKey.MEMORY }.state)
        assertEquals(
            mapOf("both.json" to DiffState.DIFFERENT, "only-a.json" to DiffState.ONLY_A),
            comparison.configs.associate { it.path to it.state },
        )
        // The one mod in A, sodium, is the single content row.
        assertEquals(1, comparison.content.size)

        services.instanceCompare.copySetting(SettingKey.MEMORY, a.id, b.id)
        services.instanceCompare.copyConfig("only-a.json", a.id, b.id)
        assertEquals(6144, services.instances.require(b.id).settings.maxMemoryMb)
        assertTrue(services.instances.gameDir(b.id).resolve("config/only-a.json").exists())
        // Copying VERSION is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { services.instanceCompare.copySetting(SettingKey.VERSION, a.id, b.id) }
    }

    /**
     * Applies memory and Java to a list of instances and adds one jar to each, checking which ids
     * changed, failed or were skipped.
     */
    @Test
    fun `P3-09 bulk actions set memory and Java for many instances and add a file to each`() {
        val ids = listOf("One", "Two").map { services.instances.create(NewInstance(it, Mirror.VERSION)).id }
        // One starts with a minimum above the maximum about to be set.
        services.instances.updateSettings(ids[0]) { it.copy(minMemoryMb = 6144) }

        // An unknown id lands in failed while the other ids still change.
        val memory = services.bulkActions.setMemory(ids + "missing", 4096)
        assertEquals(listOf("One", "Two"), memory.changed)
        assertEquals(listOf("missing"), memory.failed.map { it.first })
        // The minimum is kept but never above the new maximum; an unset one becomes 512.
        assertEquals(listOf(4096 to 4096, 512 to 4096), ids.map { services.instances.require(it).settings.let { s -> s.minMemoryMb to s.maxMemoryMb } })

        // Given no path and major 21, both instances end with javaMajor 21.
        services.bulkActions.setJava(ids, null, 21)
        assertEquals(listOf(21, 21), ids.map { services.instances.require(it).settings.javaMajor })

        // A jar outside any instance, copied into each instance's mods folder.
        val jar = mod(root.resolve("downloads"), "iris")
        val added = services.bulkActions.addFile(ids, ContentKind.MODS, jar)
        assertEquals(2, added.changed.size)
        assertTrue(ids.all { services.instances.gameDir(it).resolve("mods/iris.jar").exists() })
        assertEquals(2, services.bulkActions.addFile(ids, ContentKind.MODS, jar).skipped.size, "a file already there is skipped")
    }

    /** P3-10: the instance data menu's portable bundle, written by one launcher and read back by another. */
    @Test
    fun `P3-10 a portable bundle exported by one launcher is imported by another`(): Unit = runBlocking {
        val instance = services.instances.create(NewInstance("Travel", Mirror.VERSION))
        val dir = services.instances.gameDir(instance.id)
        mod(dir.resolve("mods"), "sodium")
        dir.resolve("saves/World").createDirectories().resolve("level.dat").writeText("world")
        // Exporting before the game files are installed is refused with an error shown to the
        // user.
        assertFailsWith<UserFacingException>("never played: its game files are not here") {
            services.portableBundle.export(instance.id, root.resolve("usb"), withWorlds = false, withJava = false)
        }
        // Installed as a launch installs it (on this JVM's Java), and recorded on the instance as a launch records it.
        val prepared = services.installer.prepare(GameSpec(Mirror.VERSION), dir, Paths.get(System.getProperty("java.home"), "bin", "java"))
        // Records the installed version id on the instance, as a launch does, so the export can
        // find the game files to bundle.
        services.instances.setInstalledVersion(instance.id, prepared.version.id)

        // Worlds and Java are left out; the returned folder is the bundle inside usb.
        val folder = services.portableBundle.export(instance.id, root.resolve("usb"), withWorlds = false, withJava = false)
        assertEquals("Travel", services.portableBundle.read(folder).instance.name)

        // A second launcher on its own data folder, served by the same stubs.
        val other = launcher("other")
        other.versionManifest.get() // the version list the other launcher fetched vouches for the bundled version file
        // Creates a new instance in the other launcher from the bundle's files.
        val imported = other.portableBundle.import_(folder)
        val importedDir = other.instances.gameDir(imported.id)
        assertEquals("Travel", imported.name)
        assertTrue(importedDir.resolve("mods/sodium.jar").exists())
        // No saves folder arrives, since the export left worlds out.
        assertFalse(importedDir.resolve("saves").exists())
        assertTrue(Files.isRegularFile(other.paths.versionJson(Mirror.VERSION)), "the game files travel with the bundle")
        assertTrue(Files.isRegularFile(other.paths.versionJar(Mirror.VERSION)))

        // The usb folder itself is not a bundle, so reading it fails.
        assertFailsWith<UserFacingException> { other.portableBundle.read(root.resolve("usb")) }
    }

    /**
     * Writes a macOS desktop shortcut under a redirected home, checks that its script carries the
     * instance link, and tests how the id parser handles paths.
     */
    @Test
    fun `P3-11 a shortcut launches the instance by its id`() {
        val instance = services.instances.create(NewInstance("Sky Block", Mirror.VERSION))
        // user.home is swapped for a temporary folder so no shortcut reaches the real desktop, and
        // it is put back in finally.
        val home = System.getProperty("user.home")
        System.setProperty("user.home", root.resolve("home").toString())
        try {
            val files = InstanceShortcuts.create(services, instance, setOf(ShortcutLocation.DESKTOP), OsFamily.MACOS, "Play Sky Block")
            val script = files.single().readText()
            // The shortcut lands under the redirected home.
            assertTrue(files.single().startsWith(root.resolve("home")))
            assertContains(script, InstanceShortcuts.link(instance.id))
            // The id is read from a path with slashes around it.
            assertEquals(instance.id, InstanceShortcuts.instanceIdOf("/${instance.id}/"))
            // A path that climbs out with .. gives no id.
            assertNull(InstanceShortcuts.instanceIdOf("../etc"))
        } finally {
            System.setProperty("user.home", home)
        }
    }

    /**
     * On Linux an app-menu entry goes into the user's applications folder, and its Exec line
     * launches this instance.
     */
    @Test
    fun `P3-11 on Linux the app-menu entry runs the launcher for the instance`() {
        // The folder expected below is derived from user.home, so the test is skipped when
        // XDG_DATA_HOME is set.
        assumeTrue(System.getenv("XDG_DATA_HOME").isNullOrBlank())
        val instance = services.instances.create(NewInstance("Sky Block", Mirror.VERSION))
        val home = System.getProperty("user.home")
        System.setProperty("user.home", root.resolve("home").toString())
        try {
            val entry = InstanceShortcuts.create(services, instance, setOf(ShortcutLocation.APP_MENU), OsFamily.LINUX, "Play").single()
            assertEquals(root.resolve("home/.local/share/applications"), entry.parent)
            val text = entry.readText()
            assertContains(text, "Name=Sky Block")
            // The Exec line may use either the command-line flag or the allavel URL, so both are
            // accepted.
            assertContains(text, Regex("Exec=.*(--launch-instance ${instance.id}|allavel://launch/${instance.id})"))
        } finally {
            System.setProperty("user.home", home)
        }
    }

    /** P3-12: Settings › Storage › Import, a profile of the official launcher and the Modrinth App's instances. */
    @Test
    fun `P3-12 the official launcher's profile and the Modrinth App's instances are imported, the sources left alone`(): Unit = runBlocking {
        // A folder shaped like .minecraft that holds only the official launcher's profile file.
        val minecraft = root.resolve("dot-minecraft").createDirectories()
        // The profile's game directory lies outside that folder; its mod must still be there after
        // the import.
        val game = root.resolve("games/fabric").createDirectories()
        mod(game.resolve("mods"), "sodium")
        // Backslashes in the path are doubled so a Windows path stays valid JSON. The version id
        // names Fabric 0.15.11 on 1.20.4, and -Xmx4G is expected to become a 4096 MB maximum.
        minecraft.resolve("launcher_profiles.json").writeText(
            """{"profiles":{"p1":{"name":"Fabric fun","type":"custom","gameDir":"${game.toString().replace("\\", "\\\\")}",
               "lastVersionId":"fabric-loader-0.15.11-1.20.4","javaArgs":"-Xmx4G -XX:+UseG1GC"}}}""",
        )
        // A Modrinth App folder: profile folders on disk plus the app.db table that describes
        // them.
        val modrinth = root.resolve("ModrinthApp")
        mod(modrinth.resolve("profiles/pack-a/mods"), "lithium")
        modrinth.resolve("profiles/plain").createDirectories()
        modrinth.resolve("profiles/loose").createDirectories() // in no row of the database: its version is unknown
        // Rows for pack-a (Fabric 1.20.1, loader 0.15.0, 6144 MB) and plain (vanilla, no memory);
        // loose has a folder but no row.
        sqlite(
            modrinth.resolve("app.db"), "profiles",
            "CREATE TABLE profiles (path TEXT NOT NULL PRIMARY KEY, name TEXT, game_version TEXT, mod_loader TEXT, " +
                "mod_loader_version TEXT, icon_path TEXT, override_extra_launch_args TEXT, override_mc_memory_max INTEGER)",
            listOf(listOf("pack-a", "Pack A", "1.20.1", "fabric", "0.15.0", null, null, 6144), listOf("plain", "Plain", Mirror.VERSION, "vanilla", null, null, null, null)),
        )

        val importer = services.launcherImport.importer
        // Each folder scans to exactly one source, and their instances are joined with the
        // official profile first.
        val found = listOf(minecraft, modrinth).flatMap { importer.scanFolder(it).single().instances }
        assertEquals(listOf("Fabric fun", "loose", "Pack A", "Plain"), found.map { it.name })
        services.launcherImport.start(MigrationPlan(instances = found.map { InstanceChoice(it) })).join()
        val results = services.launcherImport.state.value!!.results
        // loose fails because its version is unknown; the other three import.
        assertEquals(listOf(ItemStatus.IMPORTED, ItemStatus.FAILED, ItemStatus.IMPORTED, ItemStatus.IMPORTED), results.map { it.status })

        // Failed results carry no instance id, so this keeps the three imported instances in
        // result order.
        val imported = results.mapNotNull { it.instanceId }.map { services.instances.require(it) }
        assertEquals(
            listOf(Triple(LoaderType.FABRIC, "1.20.4", "0.15.11"), Triple(LoaderType.FABRIC, "1.20.1", "0.15.0"), Triple(LoaderType.VANILLA, Mirror.VERSION, null)),
            imported.map { Triple(it.loader, it.minecraftVersion, it.loaderVersion) },
        )
        // The maximum memory is 4096 from -Xmx4G, 6144 from the database, and none for Plain.
        assertEquals(listOf(4096, 6144, null), imported.map { it.settings.maxMemoryMb })
        assertTrue(services.instances.gameDir(imported[0].id).resolve("mods/sodium.jar").exists())
        assertTrue(services.instances.gameDir(imported[1].id).resolve("mods/lithium.jar").exists())
        // The source mod is still in place after the import.
        assertTrue(game.resolve("mods/sodium.jar").exists())
        // A successful import is remembered for its source; the failed one is not.
        assertNotNull(services.launcherImport.importedBefore(found[0]))
        assertNull(services.launcherImport.importedBefore(found[1]))
    }

    @Test
    fun `P3-13 a custom Java is probed, listed and removed, and a file that is not Java is refused`(): Unit = runBlocking {
        val java = Paths.get(System.getProperty("java.home"), "bin", "java")
        // addCustom probes the path and returns what it found, here the running JVM.
        val details = services.javaManager.addCustom(java.toString())
        assertEquals(Runtime.version().feature(), details.major)
        // The scan lists the one custom entry as existing, with the same major version.
        val custom = services.javaManager.scan().custom.single()
        assertTrue(custom.exists)
        assertEquals(details.major, custom.details?.major)

        // A text file is refused with a user-facing error.
        assertFailsWith<UserFacingException> { services.javaManager.addCustom(root.resolve("fake").also { it.writeText("x") }.toString()) }
        // Removing by path leaves the custom list empty.
        services.javaManager.removeCustom(custom.path)
        assertTrue(services.javaManager.scan().custom.isEmpty())
    }

    /** P3-14: Settings › Storage, usage scan, removal of a version no instance uses, hard links for equal jars. */
    @Test
    fun `P3-14 storage is scanned, a version no instance uses is removed and equal jars are hard-linked`(): Unit = runBlocking {
        // Installs the version the instances below use, which cleanup must keep.
        services.installer.installVersion(GameSpec(Mirror.VERSION))
        // A version JSON that no instance refers to, the target of REMOVE_UNUSED.
        val unused = services.paths.versionJson("old-1.0").also { it.parent.createDirectories(); it.writeText("{\"id\":\"old-1.0\"}") }
        val (a, b) = listOf("A", "B").map { services.instances.gameDir(services.instances.create(NewInstance(it, Mirror.VERSION)).id).resolve("mods") }
        // Padded with 20,000 random bytes; the copy below is byte-identical.
        val jar = mod(a, "same", padding = 20_000)
        val copy = Files.copy(jar, b.createDirectories().resolve("same.jar"))

        // The scan runs as a job, and the report is read once that job has completed.
        services.storage.scan().join()
        val report = assertNotNull(services.storage.report.value)
        assertTrue(report.bytes(StorageCategory.VERSIONS) > 0)
        assertEquals(setOf("A", "B"), report.instances.map { it.name }.toSet())

        val plan = services.storage.plan(CleanupAction.REMOVE_UNUSED)
        // blockedBy is null, so the plan can run now.
        assertNull(plan.blockedBy)
        // Plan items may be folders, so a match is any item whose path contains the unused file.
        assertTrue(plan.items.any { unused.startsWith(it.path) }, plan.items.toString())
        // The version the instances use is not in the plan.
        assertFalse(plan.items.any { services.paths.versionJson(Mirror.VERSION).startsWith(it.path) })
        services.storage.execute(plan).join()
        assertFalse(unused.exists())
        assertTrue(Files.isRegularFile(services.paths.versionJson(Mirror.VERSION)))

        services.dedup.scan().join()
        val dedupPlan = assertNotNull(services.dedup.plan.value)
        // The two equal jars make one file to link.
        assertEquals(1, dedupPlan.files)
        services.dedup.link(dedupPlan).join()
        // Equal unix:ino values (inode numbers) show that both paths now name the same file.
        assertEquals(Files.getAttribute(jar, "unix:ino"), Files.getAttribute(copy, "unix:ino"))
    }

    /**
     * Lists and redacts logs, captures and applies a game-settings profile, and shares a
     * screenshots folder between two instances.
     */
    @Test
    fun `P3-15 logs are listed newest first and redacted, game settings travel by profile, folders are shared`() {
        val a = services.instances.create(NewInstance("Logs", Mirror.VERSION))
        val b = services.instances.create(NewInstance("Other", Mirror.VERSION))
        val dirA = services.instances.gameDir(a.id)
        // Its modification time is set near the epoch, so latest.log is the newer file and is
        // listed first.
        val old = dirA.resolve("logs").createDirectories().resolve("2024-01-01-1.log").also { it.writeText("old") }
        Files.setLastModifiedTime(old, java.nio.file.attribute.FileTime.fromMillis(1_000))
        // A home path and an access token that reading must redact.
        dirA.resolve("logs/latest.log").writeText("Loading from /home/alex/.minecraft\n--accessToken abc.def.ghi\n")
        val logs = LogFiles.list(dirA)
        assertEquals(listOf("latest.log", "2024-01-01-1.log"), logs.map { it.name })
        assertEquals(LogFile.Kind.LOG, logs.first().kind)
        // Redaction uses the home path and the user name passed in.
        val text = LogFiles.read(logs.first(), home = "/home/alex", userName = "alex").text
        assertFalse("abc.def.ghi" in text || "/home/alex" in text, text)

        // Four options: a version line, a keybind, a sound level and the field of view.
        dirA.resolve("options.txt").writeText("version:3700\nkey_key.jump:key.keyboard.space\nsoundCategory_master:0.25\nfov:0.5\n")
        val profiles = GameProfiles.of(services)
        // Only KEYBINDS and SOUND are captured, so version and fov stay out of the profile.
        val profile = profiles.capture(a.id, "Keys", setOf(OptionCategory.KEYBINDS, OptionCategory.SOUND), includeClientConfig = false)
        assertEquals(setOf("key_key.jump", "soundCategory_master"), profile.options.keys)
        val applied = profiles.apply(profile.id, b.id)
        // Two options are written to B's options.txt, and fov is not among them.
        assertEquals(2, applied.applied)
        val optionsB = services.instances.gameDir(b.id).resolve("options.txt").readText()
        assertContains(optionsB, "soundCategory_master:0.25")
        assertFalse("fov" in optionsB)

        val shared = SharedFolders.of(services)
        dirA.resolve("screenshots").createDirectories().resolve("shot.png").writeText("png")
        // After both instances join common, A's existing screenshot is visible from B, as the last
        // check shows.
        shared.share(a.id, SharedKind.SCREENSHOTS, "common")
        shared.share(b.id, SharedKind.SCREENSHOTS, "common")
        // B's screenshots folder now reports the shared folder's name.
        assertEquals(FolderState.Shared("common"), shared.state(b.id, SharedKind.SCREENSHOTS))
        assertTrue(services.instances.gameDir(b.id).resolve("screenshots/shot.png").exists())
    }

    /** P3-15: the Logs tab's share button uploads the redacted log to mclo.gs and gets the link to share. */
    @Test
    fun `P3-15 a log is shared through the paste service, which keeps the text its link names`(): Unit = runBlocking {
        val dir = services.instances.gameDir(services.instances.create(NewInstance("Shared", Mirror.VERSION)).id)
        dir.resolve("logs").createDirectories().resolve("latest.log").writeText("[main/INFO]: Loading from /home/alex/.minecraft\n")
        // The log is redacted before upload, as the Logs tab sends it.
        val text = LogFiles.read(LogFiles.list(dir).single(), home = "/home/alex", userName = "alex").text

        // Posted to the stub paste service, which answers with an https link.
        val url = services.mclogs.upload(text)
        assertTrue(url.startsWith("https://"), url)
        // The raw text is fetched back from the stub using the id at the end of the link.
        val stored = URI("${stubs.url("mclogs")}/1/raw/${url.substringAfterLast('/')}").toURL().readText()
        assertEquals(text, stored)
        assertFalse("/home/alex" in stored)
        // Blank text is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException>("an empty log is not sent") { services.mclogs.upload("  ") }
    }

    // ---- rules the jobs rest on --------------------------------------------------------------------

    @Test
    fun `instance ids are unique, derived from the name, and a trashed instance comes back under a free id`(): Unit = runBlocking {
        // Ids are lowercased, with the space and dots turned into hyphens and the trailing !
        // dropped, so Fabric 1.20.1! becomes fabric-1-20-1.
        val first = services.instances.create(NewInstance("Fabric 1.20.1!", Mirror.VERSION))
        val second = services.instances.create(NewInstance("Fabric 1.20.1!", Mirror.VERSION))
        assertEquals("fabric-1-20-1", first.id)
        // A second instance with the same name gets -2 appended.
        assertEquals("fabric-1-20-1-2", second.id)
        // A name with nothing usable falls back to instance.
        assertEquals("instance", services.instances.create(NewInstance("!!!", Mirror.VERSION)).id)

        // delete returns the trashed record, which is needed later to restore it.
        val trashed = assertNotNull(services.instances.delete(first.id))
        val taken = services.instances.create(NewInstance("Fabric 1.20.1!", Mirror.VERSION))
        // The freed id goes to the next instance with that name.
        assertEquals("fabric-1-20-1", taken.id)
        // Restored while its old id is taken, the instance gets another id and keeps its name.
        val restored = services.instances.restore(trashed)
        assertNotEquals(taken.id, restored.id)
        assertEquals("Fabric 1.20.1!", restored.name)

        // Unknown folders and tags are not attached.
        assertNull(services.instances.moveToFolder(second.id, "no-such-folder").folderId)
        // A tag that does not exist is not added.
        assertEquals(emptySet(), services.instances.setTagged(second.id, "no-such-tag", true).tags)
    }

    @Test
    fun `automatic restore points follow the settings and skip an empty instance`(): Unit = runBlocking {
        val empty = services.instances.create(NewInstance("Empty", Mirror.VERSION))
        // With nothing in the instance, an automatic point has nothing to capture.
        assertNull(services.restorePoints.checkpoint(empty.id, RestoreReason.INSTALL), "nothing to capture")
        // A manual point is made even without content.
        assertNotNull(services.restorePoints.create(empty.id), "a manual point is made anyway")

        val modded = services.instances.create(NewInstance("Modded", Mirror.VERSION))
        mod(services.instances.gameDir(modded.id).resolve("mods"), "sodium")
        // With automatic points off in settings, none is made.
        services.settings.update { it.copy(autoRestorePoints = false) }
        assertNull(services.restorePoints.checkpoint(modded.id, RestoreReason.INSTALL))
        // With automatic points on but the RESTORE_POINTS beta off, still none is made.
        services.settings.update { it.copy(autoRestorePoints = true, betaFeatures = it.betaFeatures - BetaFeature.RESTORE_POINTS.id) }
        assertNull(services.restorePoints.checkpoint(modded.id, RestoreReason.INSTALL))
        services.settings.update { it.copy(betaFeatures = it.betaFeatures + BetaFeature.RESTORE_POINTS.id) }
        // A checkpoint appears only with both the setting and the beta on.
        val first = assertNotNull(services.restorePoints.checkpoint(modded.id, RestoreReason.INSTALL))
        // Consecutive install points fold into the newest one.
        assertEquals(first.id, services.restorePoints.checkpoint(modded.id, RestoreReason.UPDATE)?.id)
        // The UPDATE checkpoint reused the INSTALL point, so there is still only one.
        assertEquals(1, services.restorePoints.list(modded.id).size)
        // A point id containing .. is refused.
        assertFailsWith<IllegalArgumentException> { services.restorePoints.delete(modded.id, "../x") }
    }

    @Test
    fun `storage and dedup refuse while their beta is off`(): Unit = runBlocking {
        // launcher switched these betas on; removing them turns both features off.
        services.settings.update { it.copy(betaFeatures = it.betaFeatures - BetaFeature.STORAGE_CLEANUP.id - BetaFeature.DEDUPLICATE_FILES.id) }
        val unused = services.paths.versionJson("old-1.0").also { it.parent.createDirectories(); it.writeText("{}") }
        // Running a REMOVE_UNUSED plan while the beta is off leaves the unused version in place.
        services.storage.execute(services.storage.plan(CleanupAction.REMOVE_UNUSED)).join()
        assertTrue(unused.exists())
        services.dedup.scan().join()
        // A dedup scan with its beta off produces no plan.
        assertNull(services.dedup.plan.value)
    }

    /** A launcher on its own data folder under the test's temp folder, with part 3's beta features on. */
    private fun launcher(name: String): AppServices =
        AppServices(LauncherPaths(root.resolve(name)).ensureCreated()).also { s ->
            opened += s
            // Adds every beta in BETAS to whatever the settings already enable.
            s.settings.update { it.copy(betaFeatures = it.betaFeatures + BETAS.map { b -> b.id }) }
        }

    /** A small Fabric mod jar named `<id>.jar` in [dir], with [padding] bytes of data to make it bigger. */
    private fun mod(dir: Path, id: String, padding: Int = 0): Path {
        // Creates the folder first, so a mod can go into a mods directory that does not exist yet.
        dir.createDirectories()
        val file = dir.resolve("$id.jar")
        ZipOutputStream(Files.newOutputStream(file)).use { zip ->
            zip.putNextEntry(ZipEntry("fabric.mod.json"))
            // A minimal fabric.mod.json whose id and name are both the given id.
            zip.write("""{"schemaVersion":1,"id":"$id","version":"1.0.0","name":"$id"}""".toByteArray())
            // The manifest entry is closed before the optional padding entry starts.
            zip.closeEntry()
            if (padding > 0) {
                zip.putNextEntry(ZipEntry("data.bin"))
                // Seed 1 gives the same padding on every run; random bytes barely compress, so the
                // jar grows by roughly padding bytes.
                zip.write(Random(1).nextBytes(padding))
            }
        }
        return file
    }

    /** A SQLite database file written by hand as the Modrinth App keeps its `app.db`: page 1 the schema, page 2 [table]'s rows. */
    private fun sqlite(file: Path, table: String, sql: String, rows: List<List<Any?>>) {
        // A value below 0x80 takes one byte; otherwise two bytes are written, the high bits with
        // 0x80 set and then the low seven bits, so 200 becomes 0x81, 0x48. Nothing longer than two
        // bytes is produced.
        fun varint(v: Int) = if (v < 0x80) byteArrayOf(v.toByte()) else byteArrayOf((0x80 or (v shr 7)).toByte(), (v and 0x7F).toByte())
        // Writes records into a table leaf page whose header begins at start, giving them rowids
        // 1, 2 and so on in list order.
        fun leaf(page: ByteArray, start: Int, records: List<List<Any?>>) {
            val buf = ByteBuffer.wrap(page)
            // Cells are packed from the end of the page downward, and end holds the lowest byte
            // used so far.
            var end = page.size
            records.forEachIndexed { i, values ->
                var types = ByteArray(0)
                var body = ByteArray(0)
                for (v in values) when (v) {
                    // A null takes type byte 0 and adds no body bytes.
                    null -> types += 0.toByte()
                    is Int -> { types += 6.toByte(); body += ByteBuffer.allocate(8).putLong(v.toLong()).array() }
                    else -> v.toString().toByteArray().let { types += varint(13 + 2 * it.size); body += it }
                }
                // The first byte is one more than the number of type bytes, so the eight one-byte
                // types of the pack-a row give 9. A string of n bytes has type 13 + 2n, so Pack A
                // gives 25, and an Int has type 6 with an 8-byte big-endian body.
                val record = byteArrayOf((types.size + 1).toByte()) + types + body
                // A cell is the record length, then the rowid, then the record.
                val cell = varint(record.size) + varint(i + 1) + record
                end -= cell.size
                cell.copyInto(page, end)
                // Each cell's offset is stored as two bytes, starting 8 bytes after start, in
                // record order.
                buf.putShort(start + 8 + 2 * i, end.toShort())
            }
            page[start] = 0x0D
            // Stores the cell count at start + 3 and the lowest cell offset at start + 5.
            buf.putShort(start + 3, records.size.toShort()).putShort(start + 5, end.toShort())
        }
        // Page 1, 4096 bytes, beginning with the format string.
        val schema = ByteArray(4096)
        "SQLite format 3\u0000".toByteArray().copyInto(schema)
        ByteBuffer.wrap(schema).putShort(16, 4096).putInt(28, 2).putInt(56, 1)
        schema[18] = 1; schema[19] = 1; schema[21] = 64; schema[22] = 32; schema[23] = 32
        // On page 1 the leaf header begins at 100, after the file header written above. Its one
        // row names the table, gives root page 2 and carries the CREATE TABLE text, which is long
        // enough to need the two-byte varint.
        leaf(schema, 100, listOf(listOf("table", table, table, 2, sql)))
        // Page 2 holds the table's rows, with its leaf header at offset 0.
        val data = ByteArray(4096).also { leaf(it, 0, rows) }
        // The file is the two 4096-byte pages back to back.
        file.writeBytes(schema + data)
    }

    private companion object {
        /**
         * Every beta that launcher switches on; the tests that check a feature's off state remove
         * theirs again.
         */
        val BETAS = listOf(
            BetaFeature.LIBRARY_ORGANISE, BetaFeature.RESTORE_POINTS, BetaFeature.UNDO_TRASH, BetaFeature.STORAGE_CLEANUP,
            BetaFeature.DEDUPLICATE_FILES, BetaFeature.GAME_PROFILES, BetaFeature.JAVA_MANAGER, BetaFeature.SHARED_FOLDERS,
            BetaFeature.INSTANCE_REPAIR, BetaFeature.COMPARE_INSTANCES, BetaFeature.BULK_ACTIONS, BetaFeature.PORTABLE_BUNDLE,
            BetaFeature.INSTANCE_TEMPLATES, BetaFeature.DUPLICATE_INSTANCE, BetaFeature.DESKTOP_SHORTCUTS,
            BetaFeature.IMPORT_LAUNCHERS, BetaFeature.INSTANCE_FILES,
        )
    }
}
