/*
 * Builds worlds, mod folders and content by hand and runs them through the services that manage
 * worlds and Test Lab, against a real AppServices on a temporary folder with the stub server
 * answering network calls. WorldsTest writes level.dat and Anvil region files with the core NBT
 * writer, then checks listing, backups, restore, copy, delete with undo, datapacks, automatic
 * backups, map rendering, statistics and adventure-map placement and installation. TestLabTest
 * publishes mods to the ModrinthApi stub or writes Fabric jars directly, then checks safe updates,
 * crash bisection, version upgrades, replacements and the test matrix. Most Test Lab checks
 * replace the launch step with Judge; the last one launches a real JVM.
 */
package com.allavel.launcher

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.curseforge.CfHash
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.nbt.Nbt
import com.allavel.launcher.core.nbt.NbtByte
import com.allavel.launcher.core.nbt.NbtCompound
import com.allavel.launcher.core.nbt.NbtDouble
import com.allavel.launcher.core.nbt.NbtInt
import com.allavel.launcher.core.nbt.NbtList
import com.allavel.launcher.core.nbt.NbtLong
import com.allavel.launcher.core.nbt.NbtString
import com.allavel.launcher.core.nbt.NbtTag
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.features.testlab.SafeUpdateResult
import com.allavel.launcher.features.testlab.bisect.BisectEngine
import com.allavel.launcher.features.testlab.bisect.BisectResult
import com.allavel.launcher.features.testlab.bisect.ModGraph
import com.allavel.launcher.features.testlab.bisect.ModNode
import com.allavel.launcher.features.testlab.bisect.Verdict
import com.allavel.launcher.features.testlab.matrix.MatrixTarget
import com.allavel.launcher.features.testlab.matrix.MatrixVerdict
import com.allavel.launcher.features.testlab.matrix.PackTestMatrix
import com.allavel.launcher.features.testlab.testLab
import com.allavel.launcher.features.testlab.upgrade.MissingPolicy
import com.allavel.launcher.features.modwatch.ModAlternatives
import com.allavel.launcher.features.modwatch.UpgradeReplacements
import com.allavel.launcher.features.modwatch.resolveAlternative
import com.allavel.launcher.features.testlab.upgrade.MissingReason
import com.allavel.launcher.features.worlds.WorldsModule
import com.allavel.launcher.features.worlds.map.worldMaps
import com.allavel.launcher.features.worlds.maps.AdventureMaps
import com.allavel.launcher.features.worlds.maps.MapRules
import com.allavel.launcher.features.worlds.stats.worldStats
import com.allavel.launcher.features.worlds.worlds
import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.game.launch.TestLaunchStep
import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.world.AutoBackupSettings
import com.allavel.launcher.game.world.WorldFiles
import com.allavel.launcher.game.world.map.MapPoint
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.CurseForgeProxy
import com.allavel.stubs.Mirror
import com.allavel.stubs.ModrinthApi
import com.allavel.stubs.StubServer
import com.allavel.stubs.Stubs
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/**
 * P7-01..P7-04: worlds of instances, made by hand (level.dat and region files written through core/nbt), managed
 * through the services the Worlds tab, the world card's map and stats pages and the adventure-maps panel use.
 */
class WorldsTest {
    /**
     * A new folder per test holds the data folder of the services built in run.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Set by run before the block starts, so a test body can reach the stub server, as the
     * adventure-map test does.
     */
    private lateinit var stubs: StubServer

    /**
     * Each call starts its own stubs and services and closes both, services first, even when the
     * block throws.
     */
    private fun <T> run(block: suspend (AppServices) -> T): T {
        stubs = Stubs.start()
        val services = AppServices(LauncherPaths(root).ensureCreated())
        try {
            return runBlocking { block(services) }
        } finally {
            services.close()
            stubs.close()
        }
    }

    /**
     * linkedMapOf keeps the entries in the order given, so tags are written in that order.
     */
    private fun nbt(vararg entries: Pair<String, NbtTag>) = NbtCompound(linkedMapOf(*entries))

    /**
     * level.dat is a gzip-compressed NBT file with an empty root name; parent folders are created
     * first.
     */
    private fun writeGzip(file: Path, root: NbtCompound) {
        Files.createDirectories(file.parent)
        DataOutputStream(GZIPOutputStream(Files.newOutputStream(file))).use { Nbt.writeRoot(it, "", root) }
    }

    /** A world folder with its level.dat (spawn, player) and one region file of [chunks] grass chunks. */
    private fun world(gameDir: Path, folder: String, name: String, lastPlayed: Long, chunks: Int = 2): Path {
        // level.dat gives the name, creative mode (GameType 1), LastPlayed for sorting, spawn at
        // 10, 70, -20 and the player's position as a list of doubles (NBT type 6).
        val dir = gameDir.resolve("saves").resolve(folder)
        writeGzip(dir.resolve("level.dat"), nbt("Data" to nbt(
            "LevelName" to NbtString(name), "GameType" to NbtInt(1), "LastPlayed" to NbtLong(lastPlayed),
            "DataVersion" to NbtInt(3465), "Version" to nbt("Name" to NbtString("1.20.1"), "Id" to NbtInt(3465)),
            "SpawnX" to NbtInt(10), "SpawnY" to NbtInt(70), "SpawnZ" to NbtInt(-20),
            "Player" to nbt("Pos" to NbtList(6, listOf(NbtDouble(100.5), NbtDouble(64.0), NbtDouble(-30.0)))),
        )))
        // A session.lock is written so tests can check that backups, copies and placed maps leave
        // it out.
        Files.writeString(dir.resolve("session.lock"), "lock")
        // One region at 0,0 holds the world's chunks; the map test counts them.
        writeRegion(dir.resolve("region/r.0.0.mca"), chunks)
        return dir
    }

    /** An Anvil region whose first [count] chunks along x are one grass section each (zlib, one sector apiece). */
    private fun writeRegion(file: Path, count: Int) {
        Files.createDirectories(file.parent)
        // The region header is two 4096-byte sectors: 1024 location entries, then 1024 timestamps,
        // which stay zero.
        val header = ByteBuffer.allocate(8192)
        val sectors = ByteArrayOutputStream()
        for (cx in 0 until count) {
            val chunk = nbt(
                "DataVersion" to NbtInt(3465), "Status" to NbtString("minecraft:full"), "xPos" to NbtInt(cx), "zPos" to NbtInt(0),
                "yPos" to NbtInt(-4),
                "sections" to NbtList(10, listOf(nbt(
                    "Y" to NbtByte(4),
                    "block_states" to nbt("palette" to NbtList(10, listOf(nbt("Name" to NbtString("minecraft:grass_block"))))),
                    "biomes" to nbt("palette" to NbtList(8, listOf(NbtString("minecraft:plains")))),
                ))),
            )
            // DeflaterOutputStream writes the zlib format, which region files mark with
            // compression type 2.
            val raw = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { Nbt.writeRoot(DataOutputStream(it), "", chunk) } }.toByteArray()
            // Each chunk takes one 4096-byte sector: a length that counts the type byte plus the
            // data, the type byte, then the data; a chunk compressing to more than 4091 bytes
            // would overflow this buffer.
            val sector = ByteBuffer.allocate(4096).putInt(raw.size + 1).put(2.toByte()).put(raw)
            // With z fixed at 0, chunk cx uses location entry cx at byte cx*4. The upper three
            // bytes give the sector offset, 2 + cx after the header, and the low byte the sector
            // count 1; for cx = 1 that is (3 shl 8) or 1 = 769.
            header.putInt(cx * 4, ((2 + cx) shl 8) or 1)
            sectors.write(sector.array())
        }
        // The sectors follow the header in chunk order, matching the offsets written above.
        Files.write(file, header.array() + sectors.toByteArray())
    }

    /**
     * Every test world is on 1.20.1, the version the instance is created with.
     */
    private fun instance(services: AppServices, name: String): Instance =
        services.instances.create(NewInstance(name, "1.20.1"))

    /**
     * The zip file is closed before the names are returned.
     */
    private fun zipEntries(zip: Path): List<String> = ZipFile(zip.toFile()).use { z -> z.entries().toList().map { it.name } }

    /**
     * Runs one instance's worlds through every file action in turn, checking each through the
     * listing or the files on disk.
     */
    @Test
    fun `P7-01 worlds are listed, backed up, restored, copied, deleted with undo, and their datapacks managed`() {
        run { services ->
            val worlds = services.worlds
            val a = instance(services, "Survival")
            val b = instance(services, "Creative")
            val alpha = world(services.instances.gameDir(a.id), "Alpha", "Alpha World", lastPlayed = 1_000)
            world(services.instances.gameDir(a.id), "Beta", "Beta World", lastPlayed = 2_000)

            val data = worlds.loadWorldsData(a)
            // Worlds are listed by LastPlayed, newest first: Beta at 2000 before Alpha at 1000.
            assertEquals(listOf("Beta", "Alpha"), data.worlds.map { it.folder })
            // GameType 1 in level.dat is read as creative.
            assertEquals("creative", data.worlds[1].info?.gameMode)
            assertEquals("Alpha World", data.worlds[1].info?.name)

            // backup returns a job; join waits until the zip is written before it is listed.
            worlds.backup(a, "Alpha", "Alpha World").join()
            val backup = worlds.files.backups(a.id, "Alpha").single()
            val entries = zipEntries(backup.path)
            // Entries sit under the world's folder name, so a restore puts the world back in
            // place.
            assertTrue("Alpha/level.dat" in entries && "Alpha/region/r.0.0.mca" in entries, entries.toString())
            assertFalse(entries.any { it.endsWith("session.lock") })

            // Deleting the region file and restoring shows the restore writes back the world's
            // contents from the backup.
            Files.delete(alpha.resolve("region/r.0.0.mca"))
            worlds.restore(a, backup, "Alpha World").join()
            assertTrue(Files.exists(alpha.resolve("region/r.0.0.mca")))

            worlds.copy(a, "Alpha", "Alpha World", b).join()
            // Copying twice into the same instance gives the second copy a free name, "Alpha (2)",
            // instead of overwriting.
            worlds.copy(a, "Alpha", "Alpha World", b).join()
            assertEquals(listOf("Alpha", "Alpha (2)"), worlds.loadWorldsData(b).worlds.map { it.folder }.sorted())
            assertFalse(Files.exists(services.instances.gameDir(b.id).resolve("saves/Alpha/session.lock")))

            // Delete and the undo each raise revision by one, hence the +2.
            val revision = worlds.revision.value
            val trashed = worlds.delete(a, "Beta")
            assertEquals(listOf("Alpha"), worlds.loadWorldsData(a).worlds.map { it.folder })
            // delete returns a handle to the trashed world, which restoreDeleted takes to put it
            // back under its folder.
            worlds.restoreDeleted(a, trashed)
            assertEquals(listOf("Beta", "Alpha"), worlds.loadWorldsData(a).worlds.map { it.folder })
            assertEquals(revision + 2, worlds.revision.value)

            val packs = Files.createDirectories(alpha.resolve("datapacks"))
            ZipOutputStream(Files.newOutputStream(packs.resolve("Loot Plus.zip"))).use { z ->
                z.putNextEntry(ZipEntry("pack.mcmeta")); z.write("""{"pack":{"pack_format":15,"description":"More loot"}}""".toByteArray())
            }
            // A folder pack without a pack_format is still listed, with the description from its
            // pack.mcmeta.
            Files.createDirectories(packs.resolve("homes")).resolve("pack.mcmeta").let { Files.writeString(it, """{"pack":{"description":"Set homes"}}""") }
            val listed = worlds.datapacks(a, "Alpha")
            // The expected order is homes before Loot Plus, and zip packs are shown without their
            // `.zip`.
            assertEquals(listOf("homes" to "Set homes", "Loot Plus" to "More loot"), listed.map { it.displayName to it.description })
            worlds.setDatapackEnabled(a, "Alpha", listed.first { it.displayName == "Loot Plus" }, false)
            worlds.removeDatapack(a, "Alpha", listed.first { it.displayName == "homes" })
            val after = worlds.datapacks(a, "Alpha").single()
            assertEquals("Loot Plus" to false, after.displayName to after.enabled)
            // Disabling moves the pack into datapacks-disabled instead of deleting it; the removed
            // folder pack is gone from both places.
            assertTrue(Files.exists(alpha.resolve("datapacks-disabled/Loot Plus.zip")))

            // Quick play opens a world directly from 1.20 on, never for snapshots.
            assertEquals(listOf(true, false, false), listOf("1.20.1", "1.19.4", "23w13a").map { WorldsModule.opensWorldDirectly(it) })
        }
    }

    /**
     * Each refusal must throw or skip before any file is changed.
     */
    @Test
    fun `P7-01 world actions refuse bad folders, missing worlds, foreign backups and name clashes`() {
        run { services ->
            val worlds = services.worlds
            val a = instance(services, "Survival")
            val gameDir = services.instances.gameDir(a.id)
            val alpha = world(gameDir, "Alpha", "Alpha", 1)
            // A folder name that climbs out of saves is rejected before any path is used.
            assertFailsWith<IllegalArgumentException> { worlds.worldDir(a.id, "../escape") }
            assertFailsWith<NoSuchFileException> { worlds.delete(a, "Nowhere") }
            // A folder without level.dat is not a world, so its backup job finishes and leaves no
            // backup.
            Files.createDirectories(gameDir.resolve("saves/NoLevel"))
            worlds.backup(a, "NoLevel", "NoLevel").join()
            assertTrue(worlds.files.backups(a.id, "NoLevel").isEmpty())
            // This backup is made by a WorldFiles rooted in another folder; restore refuses it
            // with NoSuchFileException.
            val foreign = WorldFiles(root.resolve("elsewhere"), services.trash).backup(a.id, gameDir, "Alpha")
            assertFailsWith<NoSuchFileException> { worlds.files.restore(a.id, gameDir, foreign) }

            // The same pack name in both the enabled and the disabled folder blocks the move, and
            // the enabled copy stays where it was.
            Files.createDirectories(alpha.resolve("datapacks/pack"))
            Files.createDirectories(alpha.resolve("datapacks-disabled/pack"))
            val enabled = worlds.datapacks(a, "Alpha").first { it.enabled }
            assertFailsWith<FileAlreadyExistsException> { worlds.setDatapackEnabled(a, "Alpha", enabled, false) }
            assertTrue(Files.isDirectory(alpha.resolve("datapacks/pack")))
        }
    }

    /**
     * Automatic backups are per instance, with one switch before launch, one before updates, and a
     * number of backups to keep.
     */
    @Test
    fun `P7-02 automatic backups run before launch and before updates, skip unchanged worlds and keep N`() {
        run { services ->
            val auto = services.worlds.autoBackups
            val a = instance(services, "Survival")
            val alpha = world(services.instances.gameDir(a.id), "Alpha", "Alpha", 1)
            world(services.instances.gameDir(a.id), "Beta", "Beta", 2)
            // With both switches off, beforeLaunch gives null and beforeUpdate writes nothing.
            assertNull(auto.beforeLaunch(a.id), "no trigger on by default")
            auto.beforeUpdate(a.id)
            assertTrue(services.worlds.files.allBackups(a.id).isEmpty())
            auto.setSettings(a.id, AutoBackupSettings(beforeLaunch = true, beforeUpdates = true, keep = 80))
            // A keep above the limit is clamped to AutoBackupSettings.MAX_KEEP.
            assertEquals(AutoBackupSettings.MAX_KEEP, auto.settings(a.id).keep)
            // beforeLaunch gives a function to run before the game; it backs up every world and
            // returns null when no world was skipped.
            assertNull(assertNotNull(auto.beforeLaunch(a.id)).invoke())
            assertEquals(1, services.worlds.files.backups(a.id, "Alpha").size)
            // Automatic backups are marked by a "-auto.zip" suffix.
            assertTrue(services.worlds.files.backups(a.id, "Alpha").single().path.fileName.toString().endsWith("-auto.zip"))

            // Nothing changed: no new backup. A changed world is backed up again before an update.
            auto.beforeLaunch(a.id)!!.invoke()
            assertEquals(1, services.worlds.files.backups(a.id, "Beta").size)
            // Any change in the world folder, here level.dat_old, is enough for a new backup of
            // Alpha only.
            Files.writeString(alpha.resolve("level.dat_old"), "changed")
            auto.beforeUpdate(a.id)
            assertEquals(2, services.worlds.files.backups(a.id, "Alpha").size)
            assertEquals(1, services.worlds.files.backups(a.id, "Beta").size)

            // Keep 1: after the next change only the newest backup stays.
            auto.setSettings(a.id, auto.settings(a.id).copy(keep = 1))
            Thread.sleep(1_100)
            Files.writeString(alpha.resolve("level.dat_old"), "changed again")
            auto.beforeUpdate(a.id)
            // With keep set to 1, the backup after this change prunes the older ones, leaving one.
            assertEquals(1, services.worlds.files.backups(a.id, "Alpha").size)

            // A world open in a game (its session.lock held) is skipped and named in the launch message.
            java.nio.channels.FileChannel.open(alpha.resolve("session.lock"), java.nio.file.StandardOpenOption.WRITE).use { ch ->
                ch.lock().use {
                    // While the test holds the lock on session.lock, the changed Alpha is skipped
                    // and the returned message names it.
                    Files.writeString(alpha.resolve("level.dat_old"), "played")
                    val message = auto.beforeLaunch(a.id)!!.invoke()
                    assertTrue(message!!.contains("Alpha"), message)
                }
            }
        }
    }

    /**
     * The map and stats services read the same hand-written world files.
     */
    @Test
    fun `P7-03 a world's map renders its region to a cached tile with spawn and player markers, and stats add up`() {
        run { services ->
            val a = instance(services, "Survival")
            val gameDir = services.instances.gameDir(a.id)
            val dir = world(gameDir, "Alpha", "Alpha", 1, chunks = 2)
            val map = services.worldMaps.world(a.id, "Alpha")
            assertTrue(map.supported)
            // The spawn marker comes from SpawnX, SpawnY and SpawnZ and the player marker from
            // Player.Pos, both in the overworld.
            assertEquals(MapPoint("minecraft:overworld", 10.0, 70.0, -20.0), map.markers.spawn)
            assertEquals(MapPoint("minecraft:overworld", 100.5, 64.0, -30.0), map.markers.player)
            val overworld = map.dimensions.single()
            // Rendering at 0,0 runs as a job; join waits until the result is in the renders flow.
            services.worldMaps.render(a.id, "Alpha", "Alpha", overworld, 0.0, 0.0).join()
            val render = services.worldMaps.renders.value.getValue(services.worldMaps.renderKey(a.id, "Alpha", overworld.id))
            assertEquals(2, render.chunks)
            val tile = ImageIO.read(render.tiles.getValue(0 to 0).toFile())
            // One region is 32 chunks of 16 blocks, so a 512-pixel tile is one pixel per block.
            assertEquals(512, tile.width)
            // The alpha byte tells drawn from empty: x = 20 falls in chunk 1 (16 to 31), which
            // exists, and x = 40 in chunk 2 (32 to 47), which was never written.
            assertTrue(tile.getRGB(20, 5) ushr 24 != 0, "second chunk drawn")
            assertEquals(0, tile.getRGB(40, 5) ushr 24, "no third chunk")

            val steve = "11111111-2222-3333-4444-555555555555"
            val alex = "66666666-7777-8888-9999-000000000000"
            // Only Steve's uuid has a name in the cache; Alex stays an unnamed uuid.
            Files.writeString(gameDir.resolve("usercache.json"), """[{"uuid":"$steve","name":"Steve"}]""")
            // Each stats file records play time in ticks and blocks mined: the given stone count
            // plus one dirt.
            fun stats(world: Path, uuid: String, ticks: Int, stone: Int) = Files.createDirectories(world.resolve("stats")).resolve("$uuid.json").let {
                Files.writeString(it, """{"stats":{"minecraft:custom":{"minecraft:play_time":$ticks},"minecraft:mined":{"minecraft:stone":$stone,"minecraft:dirt":1}}}""")
            }
            stats(dir, steve, 2000, 3)
            stats(dir, alex, 100, 9)
            val beta = world(gameDir, "Beta", "Beta", 2)
            stats(beta, steve, 500, 4)
            Files.createDirectories(beta.resolve("advancements")).resolve("$steve.json").let {
                Files.writeString(it, """{"minecraft:story/mine_stone":{"done":true,"criteria":{"get":"2023-01-01 10:00:00 +0000"}},"minecraft:recipes/x":{"done":true}}""")
            }
            // With no world and no player given, the report settles on Steve and adds up his files
            // across both worlds: 2000 + 500 = 2500 ticks and 3 + 1 + 4 + 1 = 9 blocks.
            val report = services.worldStats.report(a.id, null, null, Language.EN)
            assertEquals("Steve", report.player?.label)
            assertEquals(2500L, report.total.playTicks)
            assertEquals(9L, report.total.blocksMined)
            // The completed recipe entry is not counted as an advancement; only the story one is.
            assertEquals(setOf("minecraft:story/mine_stone"), report.advancements.done.keys)
            // Alex in Alpha alone: 9 stone + 1 dirt = 10 blocks.
            assertEquals(10L, services.worldStats.report(a.id, "Alpha", alex, Language.EN).total.blocksMined)
            // An unknown instance id is refused rather than reported as empty.
            assertFailsWith<IllegalArgumentException> { services.worldStats.report("missing", null, null, Language.EN) }
        }
    }

    /**
     * AdventureMaps places a zip holding one world folder into saves and can download map files
     * with install.
     */
    @Test
    fun `P7-04 a downloaded adventure map is placed as a new world under a free name, and non-worlds, foreign hosts and closed maps are refused`() {
        run { services ->
            val a = instance(services, "Maps")
            val gameDir = services.instances.gameDir(a.id)
            val zip = root.resolve("map.zip")
            ZipOutputStream(Files.newOutputStream(zip)).use { z ->
                for (name in listOf("Sky Castle/level.dat", "Sky Castle/region/r.0.0.mca", "Sky Castle/session.lock")) {
                    z.putNextEntry(ZipEntry(name)); z.write(name.toByteArray())
                }
            }
            // place keeps the given title as the folder name, "!" included, and returns the name
            // it used; the second placement gets " (2)".
            assertEquals("Sky Castle!", AdventureMaps.place(gameDir, zip, "Sky Castle!"))
            assertEquals("Sky Castle! (2)", AdventureMaps.place(gameDir, zip, "Sky Castle!"))
            // A title with no usable characters falls back to "Map".
            assertEquals("Map", MapRules.folderName("???"))
            assertTrue(Files.exists(gameDir.resolve("saves/Sky Castle!/region/r.0.0.mca")))
            // The world's files are extracted without its session.lock.
            assertFalse(Files.exists(gameDir.resolve("saves/Sky Castle!/session.lock")))

            val notAWorld = root.resolve("readme.zip")
            ZipOutputStream(Files.newOutputStream(notAWorld)).use { z -> z.putNextEntry(ZipEntry("readme.txt")); z.write(1) }
            // A zip with no level.dat is refused with a message for the user.
            assertFailsWith<UserFacingException> { AdventureMaps.place(gameDir, notAWorld, "Readme") }

            // Browsing: Install takes the exact version, else the newest of the same minor line, never a server pack.
            val files = listOf(
                CfFile(1, 7, fileDate = "2024-03-01", gameVersions = listOf("1.20.4", "Fabric")),
                CfFile(2, 7, fileDate = "2024-02-01", gameVersions = listOf("1.20.1")),
                CfFile(3, 7, fileDate = "2024-04-01", gameVersions = listOf("1.20.1"), isServerPack = true),
            )
            // 1.20.1 has an exact file, 2, and the newer server pack 3 is skipped; 1.20.2 has
            // none, so the newest 1.20 file, 1 for 1.20.4, is taken; with no version given the
            // newest file that is not a server pack, 1, is taken.
            assertEquals(listOf(2, 1, 1), listOf("1.20.1", "1.20.2", null).map { MapRules.pick(files, it)?.id })
            // Downloads come only from CurseForge's CDN over HTTPS (the stand-in's), and never for maps whose authors forbid it.
            val cf = CurseForgeProxy.of(stubs)
            // The stub serves the map zip's bytes as a mod's file and returns its id, name, hash
            // and download URL.
            val onCdn = cf.addFile(cf.addMod("tower", "Tower", classId = 17).slug, "1.0", listOf("1.20.1"), zip = Files.readAllBytes(zip))
            val maps = AdventureMaps.of(services)
            // A hash that matches no file; the two refused installs fail before any download would
            // check it.
            val sha1 = CfHash("0123456789abcdef0123456789abcdef01234567", 1)
            // A plain http URL on another host is refused, and so is a map whose mod does not
            // allow distribution, even on an https URL.
            maps.install(a.id, CfMod(7, "Sky Castle"), CfFile(8, 7, fileName = "sky.zip", hashes = listOf(sha1), downloadUrl = "http://127.0.0.1:9/sky.zip")).join()
            maps.install(a.id, CfMod(9, "Closed", allowModDistribution = false), CfFile(10, 9, fileName = "c.zip", hashes = listOf(sha1), downloadUrl = "https://edge.forgecdn.net/files/1/2/c.zip")).join()
            maps.install(a.id, CfMod(onCdn.mod.id, "Tower"), CfFile(onCdn.id, onCdn.mod.id, fileName = onCdn.fileName, hashes = listOf(CfHash(onCdn.sha1, 1)), downloadUrl = onCdn.url)).join()
            // Only the file served by the stub adds a world, "Tower", beside the two placed
            // earlier.
            assertEquals(listOf("Sky Castle!", "Sky Castle! (2)", "Tower"), Files.list(gameDir.resolve("saves")).use { s -> s.map { it.fileName.toString() }.sorted().toList() })
        }
    }
}

/**
 * P7-05..P7-07: Test Lab's safe update, crash bisect, version upgrade and test matrix, through `services.testLab`
 * with content from the Modrinth stand-in. Most tests give Test Lab's seam for one test launch ([TestLab.step]) a
 * [Judge], which decides each launch from the mods enabled in the tested copy, so they check the rules the jobs
 * rest on (what is cloned, tested, applied, bisected and discarded); the last test keeps Test Lab's own step and
 * launches the stand-in game (stubs/game/StandInGame.kt, installed from the mirror stand-in).
 */
class TestLabTest {
    /**
     * Each test gets a new data folder, so copies made by Test Lab do not outlive it.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Test Lab refuses to test without an account unless OFFLINE is set, so it is cleared after
     * every test to keep the refusal checks meaningful.
     */
    @AfterTest
    fun clearAccount() {
        System.clearProperty(OFFLINE)
    }

    /** A test launch's outcome: crashes while a jar named in [crashers] is enabled; [during] runs while "playing". */
    private class Judge(val services: AppServices, val crashers: Set<String>, val during: () -> Unit = {}) : TestLaunchStep {
        // Records the id of every instance launched, which lets a test check that only copies were
        // run.
        val tested = mutableListOf<String>()
        override suspend fun test(instance: Instance, onStatus: (TestLaunchStatus) -> Unit): TestOutcome {
            tested += instance.id
            onStatus(TestLaunchStatus.Running(0))
            during()
            // Judges by what is in the launched instance's mods folder, so a jar disabled or
            // removed in the copy does not crash it.
            val mods = services.instances.gameDir(instance.id).resolve("mods")
            val enabled = if (Files.isDirectory(mods)) Files.list(mods).use { s -> s.map { it.fileName.toString() }.toList() } else emptyList()
            // A crash or a reached outcome is enough for the jobs; the other fields are left
            // empty.
            return if (enabled.any { it in crashers }) TestOutcome.Crashed("Exception in mod", null, -1, null) else TestOutcome.Reached(1_000, null)
        }
    }

    /**
     * Unlike WorldsTest's run, the stubs are passed to the block; services close before stubs.
     */
    private fun <T> run(block: suspend (StubServer, AppServices) -> T): T {
        val stubs = Stubs.start()
        val services = AppServices(LauncherPaths(root).ensureCreated())
        try {
            return runBlocking { block(stubs, services) }
        } finally {
            services.close()
            stubs.close()
        }
    }

    /**
     * A Fabric 1.20.1 instance, so mods for the "fabric" loader and "1.20.1" are accepted.
     */
    private fun fabric(services: AppServices, name: String) =
        services.instances.create(NewInstance(name, "1.20.1", LoaderType.FABRIC, "0.15.0"))

    /**
     * Resolves the project, plans an install into the mods folder, insists the plan has no gaps
     * and applies it, as the content browser would.
     */
    private suspend fun installFromModrinth(services: AppServices, instance: Instance, projectId: String) {
        val root = services.content.resolveRoot(ContentProvider.MODRINTH, instance, ProjectType.MOD, projectId, null)
        val plan = services.content.plan(instance, ProjectType.MOD, root, InstallTarget.Folder(ContentKind.MODS))
        services.content.apply(services.content.requireComplete(plan, instance))
    }

    /**
     * Names of all files in mods; Files.list throws if the folder does not exist.
     */
    private fun jars(services: AppServices, instance: Instance): Set<String> =
        Files.list(services.instances.gameDir(instance.id).resolve("mods")).use { s -> s.map { it.fileName.toString() }.toList() }.toSet()

    /**
     * Writes a minimal Fabric jar whose fabric.mod.json names each dependency with a "*" range, so
     * `handJar(s, i, "addon", "core")` makes addon depend on core.
     */
    private fun handJar(services: AppServices, instance: Instance, id: String, vararg depends: String) {
        val dir = Files.createDirectories(services.instances.gameDir(instance.id).resolve("mods"))
        ZipOutputStream(Files.newOutputStream(dir.resolve("$id.jar"))).use { z ->
            z.putNextEntry(ZipEntry("fabric.mod.json"))
            val deps = depends.joinToString(",") { "\"$it\":\"*\"" }
            z.write("""{"schemaVersion":1,"id":"$id","name":"$id","version":"1.0","depends":{$deps}}""".toByteArray())
        }
    }

    /**
     * Each safe update clones the instance, applies the update to the copy, launches it through
     * lab.step and changes the real instance only on a pass.
     */
    @Test
    fun `P7-05 an update is applied only after its test copy passes, and a crash, a failed launch or a conflict leave the instance alone`() {
        run { stubs, services ->
            val modrinth = ModrinthApi.of(stubs)
            val sodium = modrinth.publish("sodium", "Sodium")
            val lava = modrinth.publish("lava", "Lava")
            modrinth.release("sodium", "0.5.0", listOf("1.20.1"), listOf("fabric"))
            modrinth.release("lava", "1.0", listOf("1.20.1"), listOf("fabric"))
            val instance = fabric(services, "Modded")
            installFromModrinth(services, instance, sodium.id)
            installFromModrinth(services, instance, lava.id)
            modrinth.release("sodium", "0.5.1", listOf("1.20.1"), listOf("fabric"))
            modrinth.release("lava", "1.1", listOf("1.20.1"), listOf("fabric"))
            val updates = services.content.checkUpdates(instance)
            // Both projects got a new release after install, so both show as updates.
            assertEquals(setOf("0.5.1", "1.1"), updates.map { it.latest.versionNumber }.toSet())
            // Picks one project's update by the start of the installed file's base name.
            fun update(slug: String) = updates.filter { it.file.baseName.startsWith(slug) }

            val lab = services.testLab
            // Without an account and without OFFLINE, the safe update is refused before any job is
            // recorded.
            assertFailsWith<UserFacingException> { lab.safeContentUpdate(instance, update("sodium")) }
            assertTrue(lab.safeUpdates.value.isEmpty())
            System.setProperty(OFFLINE, "true")

            // Only lava-1.1.jar crashes, so the Sodium update passes and is applied while Lava
            // stays at 1.0.
            lab.step = Judge(services, setOf("lava-1.1.jar"))
            lab.safeContentUpdate(instance, update("sodium")).join()
            assertIs<SafeUpdateResult.Applied>(lab.safeUpdates.value.getValue(instance.id).result)
            assertEquals(setOf("sodium-0.5.1.jar", "lava-1.0.jar"), jars(services, instance))

            val notices = java.util.concurrent.CopyOnWriteArrayList<String>()
            // Collecting starts at once on the current thread, so the collector is listening
            // before the next job posts its notice.
            services.scope.launch(start = CoroutineStart.UNDISPATCHED) { services.notifier.messages.collect { notices += it.text.resolve(Language.EN) } }
            lab.safeContentUpdate(instance, update("lava")).join()
            // The Lava update puts lava-1.1.jar in the copy, which crashes, so the real instance
            // keeps its jars.
            assertIs<SafeUpdateResult.Rejected>(lab.safeUpdates.value.getValue(instance.id).result)
            // The task's closing notice tells the outcome, not only the task's title.
            withTimeout(5_000) { while (notices.none { "failed its test" in it }) delay(20) }
            assertEquals(setOf("sodium-0.5.1.jar", "lava-1.0.jar"), jars(services, instance))

            // A launch that cannot even start is a failure of the test, not of the update, so the
            // result is NotTested.
            lab.step = object : TestLaunchStep {
                override suspend fun test(instance: Instance, onStatus: (TestLaunchStatus) -> Unit) =
                    TestOutcome.Failed(UiText.Raw("Java could not be prepared"), null)
            }
            lab.safeContentUpdate(instance, update("lava")).join()
            assertIs<SafeUpdateResult.NotTested>(lab.safeUpdates.value.getValue(instance.id).result)

            // The player changes the real jar while the copy is tested: the update is not forced over it.
            val real = services.instances.gameDir(instance.id).resolve("mods/lava-1.0.jar")
            // The judge writes three bytes over the real jar while the copy runs; the update would
            // replace that jar, so it is reported as a conflict on its path.
            lab.step = Judge(services, emptySet()) { Files.write(real, byteArrayOf(1, 2, 3)) }
            lab.safeContentUpdate(instance, update("lava")).join()
            val conflict = assertIs<SafeUpdateResult.Conflict>(lab.safeUpdates.value.getValue(instance.id).result)
            assertTrue("mods/lava-1.0.jar" in conflict.paths, conflict.paths.toString())
            assertEquals(3L, Files.size(real))

            // A test launch that breaks ends the safe update with its error, and the next test may start.
            lab.step = Judge(services, emptySet()) { throw java.io.IOException("test log folder is not writable") }
            lab.safeContentUpdate(instance, update("lava")).join()
            val broken = lab.safeUpdates.value.getValue(instance.id)
            assertFalse(broken.running)
            assertNotNull(broken.error)
            assertNull(lab.cannotTest(instance))
        }
    }

    /**
     * Bisection disables groups of mods in copies, launches each copy and narrows down to the jar
     * that crashes.
     */
    @Test
    fun `P7-06 crash bisect finds the mod that crashes on throwaway copies and disables it in the instance`() {
        run { _, services ->
            val instance = fabric(services, "Crashing")
            handJar(services, instance, "core")
            handJar(services, instance, "addon", "core")
            for (id in listOf("maps", "lava", "shaders", "sounds", "tweaks")) handJar(services, instance, id)
            val lab = services.testLab
            // Without an account and without OFFLINE, a bisect is refused as well.
            assertFailsWith<UserFacingException> { lab.startBisect(instance) }
            System.setProperty(OFFLINE, "true")

            val judge = Judge(services, setOf("lava.jar"))
            lab.step = judge
            val plan = lab.bisect().plan(instance)
            // Dependencies are read from each jar's fabric.mod.json, so addon needs core.
            assertEquals(setOf("core.jar"), plan.graph.deps("addon.jar"))
            lab.startBisect(instance).join()
            val found = assertIs<BisectResult.Found>(lab.bisects.value.getValue(instance.id).report?.result)
            assertEquals(listOf("lava.jar"), found.culprits)
            // No launch ran on the instance itself, and every copy launched was deleted
            // afterwards.
            assertTrue(judge.tested.none { it == instance.id } && judge.tested.none { Files.exists(services.instances.gameDir(it)) })
            // The seven jars in the real instance are untouched until the culprit is disabled
            // below.
            assertEquals(7, jars(services, instance).count { it.endsWith(".jar") })

            // disableInReal returns how many jars it disabled; one leaves six in mods.
            assertEquals(1, lab.disableInReal(instance.id, found.culprits))
            assertEquals(6, jars(services, instance).count { it.endsWith(".jar") })
        }
    }

    /**
     * Drives BisectEngine directly with a trial function instead of launches.
     */
    @Test
    fun `P7-06 the bisect engine needs a reproducible mod-related crash and isolates a pair that only crashes together`(): Unit = runBlocking {
        // Seven nodes, each its own key; only e depends on lib.
        val graph = ModGraph(listOf("a", "b", "c", "d", "e", "f", "lib").map { k ->
            ModNode(k, k, setOf(k), if (k == "e") setOf("lib") else emptySet())
        })
        // closure adds dependencies, so testing e also enables lib.
        assertEquals(setOf("e", "lib"), graph.closure(listOf("e")))
        // lib is not in units, so it is never tested on its own.
        assertFalse("lib" in graph.units)
        // A trial crashes only if every given key is in its closure, so neither of a pair crashes
        // alone.
        fun crashesWith(vararg keys: String) = BisectEngine(graph, { trial ->
            Verdict(keys.all { it in graph.closure(trial) })
        })
        // Both mods of the pair are reported, in some order, so the result is sorted before
        // comparing.
        val pair = assertIs<BisectResult.Found>(crashesWith("b", "e").run())
        assertEquals(listOf("b", "e"), pair.culprits.sorted())
        // No crash even with all mods on gives NotReproduced; a crash even with none gives
        // NotModRelated.
        assertIs<BisectResult.NotReproduced>(BisectEngine(graph, { Verdict(false) }).run())
        assertIs<BisectResult.NotModRelated>(BisectEngine(graph, { Verdict(true) }).run())
    }

    /**
     * The upgrade check asks the mod host for each installed mod's version on the target game
     * version and loader.
     */
    @Test
    fun `P7-07 an upgrade check sorts mods into compatible and missing, builds the upgraded copy, and the matrix tests targets`() {
        run { stubs, services ->
            val modrinth = ModrinthApi.of(stubs)
            val sodium = modrinth.publish("sodium", "Sodium")
            val old = modrinth.publish("oldmod", "Old Mod")
            modrinth.release("sodium", "0.5.0", listOf("1.20.1"), listOf("fabric"))
            modrinth.release("sodium", "0.5.5", listOf("1.20.4"), listOf("fabric"))
            modrinth.release("oldmod", "1.0", listOf("1.20.1"), listOf("fabric"))
            val instance = fabric(services, "Modded")
            installFromModrinth(services, instance, sodium.id)
            installFromModrinth(services, instance, old.id)
            // A one-byte level.dat is enough for a folder to be copied as a world.
            Files.createDirectories(services.instances.gameDir(instance.id).resolve("saves/Alpha")).resolve("level.dat").let { Files.write(it, byteArrayOf(0)) }

            val lab = services.testLab
            val check = lab.upgrade.check(instance, "1.20.4", "0.15.0")
            assertEquals(listOf("Sodium"), check.compatible.map { it.title })
            // Old Mod has no 1.20.4 release, so it is missing with NO_VERSION; Sodium has 0.5.5.
            assertEquals(listOf("Old Mod" to MissingReason.NO_VERSION), check.missing.map { it.title to it.missing })
            // LEAVE_OUT makes the new instance without Old Mod and counts it as left out;
            // copyWorlds brings Alpha along.
            lab.startUpgrade(instance, check, "Modded 1.20.4", MissingPolicy.LEAVE_OUT, copyWorlds = true).join()
            val result = lab.upgrades.value.getValue(instance.id).result!!
            assertEquals("1.20.4" to 1, result.instance.minecraftVersion to result.leftOut)
            val newDir = services.instances.gameDir(result.instance.id)
            assertEquals(setOf("sodium-0.5.5.jar"), jars(services, result.instance))
            assertTrue(Files.exists(newDir.resolve("saves/Alpha/level.dat")))
            // The original instance keeps its 1.20.1 jars.
            assertEquals(setOf("sodium-0.5.0.jar", "oldmod-1.0.jar"), jars(services, instance))

            System.setProperty(OFFLINE, "true")
            lab.step = Judge(services, setOf("oldmod-1.0.jar"))
            val targets = PackTestMatrix.targets(instance, listOf("1.20.1", "1.20.4"), listOf(LoaderType.VANILLA, LoaderType.FABRIC))
            // Targets are listed Fabric first, then Vanilla, across both versions.
            assertEquals(listOf(LoaderType.FABRIC, LoaderType.FABRIC, LoaderType.VANILLA, LoaderType.VANILLA), targets.map { it.loader })
            // Thirteen targets are more than one matrix run takes.
            assertFailsWith<IllegalArgumentException> { lab.startMatrix(instance, List(13) { targets[0] }) }
            // The Fabric 1.20.1 copy holds oldmod-1.0.jar and crashes; the Vanilla 1.20.4 copy has
            // no such jar enabled, so it passes.
            lab.startMatrix(instance, listOf(MatrixTarget("1.20.1", LoaderType.FABRIC), MatrixTarget("1.20.4", LoaderType.VANILLA))).join()
            val matrix = lab.matrices.value.getValue(instance.id)
            assertTrue(matrix.done)
            assertEquals(listOf(MatrixVerdict.CRASHED, MatrixVerdict.PASSED), matrix.rows.map { it.verdict })
        }
    }

    /**
     * Alternatives for a mod missing from the upgrade are looked up in its categories and swapped
     * into the copy.
     */
    @Test
    fun `P5-09 in an upgrade check a missing mod's alternative is found, picked and put in the upgraded copy`() {
        run { stubs, services ->
            val modrinth = ModrinthApi.of(stubs)
            // Both projects share the "map" category, which is how find links New Map to Old Map.
            val old = modrinth.publish("oldmap", "Old Map").also { it.categories += "map" }
            modrinth.publish("newmap", "New Map").categories += "map"
            modrinth.release("oldmap", "1.0", listOf("1.20.1"), listOf("fabric"))
            modrinth.release("newmap", "2.0", listOf("1.20.4"), listOf("fabric"))
            val instance = fabric(services, "Modded")
            installFromModrinth(services, instance, old.id)
            val lab = services.testLab
            val check = lab.upgrade.check(instance, "1.20.4", "0.15.0")
            val found = ModAlternatives.of(services).find(ContentProvider.MODRINTH, old.id, "1.20.4", LoaderType.FABRIC, emptySet())
            assertEquals(listOf("New Map"), found.map { it.title })
            val picks = UpgradeReplacements()
            // The error callback fails the test on any reported problem; the picks record New Map
            // in place of the missing Old Map.
            resolveAlternative(services, instance, check, picks, check.missing.single(), found.single(), Language.EN, { error(it) }, {})
            // picks.apply gives a check with the replacement, so the upgraded copy holds
            // newmap-2.0.jar and no Old Map jar.
            lab.startUpgrade(instance, picks.apply(check), "Modded 1.20.4", MissingPolicy.LEAVE_OUT, copyWorlds = false).join()
            assertEquals(setOf("newmap-2.0.jar"), jars(services, lab.upgrades.value.getValue(instance.id).result!!.instance))
        }
    }

    /**
     * Uses Test Lab's own launch step, so each test starts a real game process.
     */
    @Test
    fun `P7-05 P7-06 P7-07 with the stand-in game through Test Lab's own launch step`() {
        run { _, services ->
            System.setProperty(OFFLINE, "true")
            // The game runs on the JVM running the tests.
            val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
            // Instances on Mirror.VERSION, with the test JVM and small memory limits, and optional
            // JVM arguments.
            fun standIn(name: String, jvmArgs: String = "") = services.instances.create(NewInstance(name, Mirror.VERSION)).let { i ->
                services.instances.updateSettings(i.id) { it.copy(javaPath = java, minMemoryMb = 32, maxMemoryMb = 128, jvmArgs = jvmArgs) }
            }
            val lab = services.testLab
            val fine = standIn("Fine")
            // An empty update list still clones and launches the copy, which is enough to show the
            // real step reaches the game.
            lab.safeContentUpdate(fine, emptyList()).join()
            val applied = assertIs<SafeUpdateResult.Applied>(lab.safeUpdates.value.getValue(fine.id).result)
            assertIs<TestOutcome.Reached>(applied.outcome)
            lab.startMatrix(fine, listOf(MatrixTarget(Mirror.VERSION, LoaderType.VANILLA))).join()
            assertEquals(listOf(MatrixVerdict.PASSED), lab.matrices.value.getValue(fine.id).rows.map { it.verdict })

            // A game that crashes with every mod turned off is not blamed on a mod.
            val crashing = standIn("Crashing", "\"-Dallavel.standin.crash=Broken on start\"")
            handJar(services, crashing, "lava")
            handJar(services, crashing, "maps")
            lab.startBisect(crashing).join()
            val report = lab.bisects.value.getValue(crashing.id).report
            // The error is passed as the assertion message, so a failed bisect shows why.
            assertIs<BisectResult.NotModRelated>(report?.result, lab.bisects.value.getValue(crashing.id).error?.toString())
            // The report keeps the last crash seen, showing the launches did run.
            assertIs<TestOutcome.Crashed>(report!!.lastFailure)
        }
    }

    private companion object {
        /** Test Lab's offline test account switch (used when no Microsoft account is signed in). */
        const val OFFLINE = "allavel.test.offline"
    }
}
