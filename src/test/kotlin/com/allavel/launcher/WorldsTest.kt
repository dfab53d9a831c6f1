package com.allavel.launcher

import com.allavel.launcher.core.AppServices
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
import com.allavel.launcher.features.worlds.WorldsModule
import com.allavel.launcher.features.worlds.map.worldMaps
import com.allavel.launcher.features.worlds.maps.AdventureMaps
import com.allavel.launcher.features.worlds.maps.MapRules
import com.allavel.launcher.features.worlds.stats.worldStats
import com.allavel.launcher.features.worlds.worlds
import com.allavel.launcher.game.world.AutoBackupSettings
import com.allavel.launcher.game.world.WorldFiles
import com.allavel.launcher.game.world.map.MapPoint
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.Stubs
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/**
 * P7-01..P7-04: worlds of instances, made by hand (level.dat and region files written through core/nbt), managed
 * through the services the Worlds tab, the world card's map and stats pages and the adventure-maps panel use.
 */
class WorldsTest {
    @TempDir
    lateinit var root: Path

    private fun <T> run(block: suspend (AppServices) -> T): T {
        val stubs = Stubs.start()
        val services = AppServices(LauncherPaths(root).ensureCreated())
        try {
            return runBlocking { block(services) }
        } finally {
            services.close()
            stubs.close()
        }
    }

    private fun nbt(vararg entries: Pair<String, NbtTag>) = NbtCompound(linkedMapOf(*entries))

    private fun writeGzip(file: Path, root: NbtCompound) {
        Files.createDirectories(file.parent)
        DataOutputStream(GZIPOutputStream(Files.newOutputStream(file))).use { Nbt.writeRoot(it, "", root) }
    }

    /** A world folder with its level.dat (spawn, player) and one region file of [chunks] grass chunks. */
    private fun world(gameDir: Path, folder: String, name: String, lastPlayed: Long, chunks: Int = 2): Path {
        val dir = gameDir.resolve("saves").resolve(folder)
        writeGzip(dir.resolve("level.dat"), nbt("Data" to nbt(
            "LevelName" to NbtString(name), "GameType" to NbtInt(1), "LastPlayed" to NbtLong(lastPlayed),
            "DataVersion" to NbtInt(3465), "Version" to nbt("Name" to NbtString("1.20.1"), "Id" to NbtInt(3465)),
            "SpawnX" to NbtInt(10), "SpawnY" to NbtInt(70), "SpawnZ" to NbtInt(-20),
            "Player" to nbt("Pos" to NbtList(6, listOf(NbtDouble(100.5), NbtDouble(64.0), NbtDouble(-30.0)))),
        )))
        Files.writeString(dir.resolve("session.lock"), "lock")
        writeRegion(dir.resolve("region/r.0.0.mca"), chunks)
        return dir
    }

    /** An Anvil region whose first [count] chunks along x are one grass section each (zlib, one sector apiece). */
    private fun writeRegion(file: Path, count: Int) {
        Files.createDirectories(file.parent)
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
            val raw = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { Nbt.writeRoot(DataOutputStream(it), "", chunk) } }.toByteArray()
            val sector = ByteBuffer.allocate(4096).putInt(raw.size + 1).put(2.toByte()).put(raw)
            header.putInt(cx * 4, ((2 + cx) shl 8) or 1)
            sectors.write(sector.array())
        }
        Files.write(file, header.array() + sectors.toByteArray())
    }

    private fun instance(services: AppServices, name: String): Instance =
        services.instances.create(NewInstance(name, "1.20.1"))

    private fun zipEntries(zip: Path): List<String> = ZipFile(zip.toFile()).use { z -> z.entries().toList().map { it.name } }

    @Test
    fun `P7-01 worlds are listed, backed up, restored, copied, deleted with undo, and their datapacks managed`() {
        run { services ->
            val worlds = services.worlds
            val a = instance(services, "Survival")
            val b = instance(services, "Creative")
            val alpha = world(services.instances.gameDir(a.id), "Alpha", "Alpha World", lastPlayed = 1_000)
            world(services.instances.gameDir(a.id), "Beta", "Beta World", lastPlayed = 2_000)

            val data = worlds.loadWorldsData(a)
            assertEquals(listOf("Beta", "Alpha"), data.worlds.map { it.folder })
            assertEquals("creative", data.worlds[1].info?.gameMode)
            assertEquals("Alpha World", data.worlds[1].info?.name)

            worlds.backup(a, "Alpha", "Alpha World").join()
            val backup = worlds.files.backups(a.id, "Alpha").single()
            val entries = zipEntries(backup.path)
            assertTrue("Alpha/level.dat" in entries && "Alpha/region/r.0.0.mca" in entries, entries.toString())
            assertFalse(entries.any { it.endsWith("session.lock") })

            Files.delete(alpha.resolve("region/r.0.0.mca"))
            worlds.restore(a, backup, "Alpha World").join()
            assertTrue(Files.exists(alpha.resolve("region/r.0.0.mca")))

            worlds.copy(a, "Alpha", "Alpha World", b).join()
            worlds.copy(a, "Alpha", "Alpha World", b).join()
            assertEquals(listOf("Alpha", "Alpha (2)"), worlds.loadWorldsData(b).worlds.map { it.folder }.sorted())
            assertFalse(Files.exists(services.instances.gameDir(b.id).resolve("saves/Alpha/session.lock")))

            val revision = worlds.revision.value
            val trashed = worlds.delete(a, "Beta")
            assertEquals(listOf("Alpha"), worlds.loadWorldsData(a).worlds.map { it.folder })
            worlds.restoreDeleted(a, trashed)
            assertEquals(listOf("Beta", "Alpha"), worlds.loadWorldsData(a).worlds.map { it.folder })
            assertEquals(revision + 2, worlds.revision.value)

            val packs = Files.createDirectories(alpha.resolve("datapacks"))
            ZipOutputStream(Files.newOutputStream(packs.resolve("Loot Plus.zip"))).use { z ->
                z.putNextEntry(ZipEntry("pack.mcmeta")); z.write("""{"pack":{"pack_format":15,"description":"More loot"}}""".toByteArray())
            }
            Files.createDirectories(packs.resolve("homes")).resolve("pack.mcmeta").let { Files.writeString(it, """{"pack":{"description":"Set homes"}}""") }
            val listed = worlds.datapacks(a, "Alpha")
            assertEquals(listOf("homes" to "Set homes", "Loot Plus" to "More loot"), listed.map { it.displayName to it.description })
            worlds.setDatapackEnabled(a, "Alpha", listed.first { it.displayName == "Loot Plus" }, false)
            worlds.removeDatapack(a, "Alpha", listed.first { it.displayName == "homes" })
            val after = worlds.datapacks(a, "Alpha").single()
            assertEquals("Loot Plus" to false, after.displayName to after.enabled)
            assertTrue(Files.exists(alpha.resolve("datapacks-disabled/Loot Plus.zip")))

            // Quick play opens a world directly from 1.20 on, never for snapshots.
            assertEquals(listOf(true, false, false), listOf("1.20.1", "1.19.4", "23w13a").map(WorldsModule::opensWorldDirectly))
        }
    }

    @Test
    fun `P7-01 world actions refuse bad folders, missing worlds, foreign backups and name clashes`() {
        run { services ->
            val worlds = services.worlds
            val a = instance(services, "Survival")
            val gameDir = services.instances.gameDir(a.id)
            val alpha = world(gameDir, "Alpha", "Alpha", 1)
            assertFailsWith<IllegalArgumentException> { worlds.worldDir(a.id, "../escape") }
            assertFailsWith<NoSuchFileException> { worlds.delete(a, "Nowhere") }
            Files.createDirectories(gameDir.resolve("saves/NoLevel"))
            worlds.backup(a, "NoLevel", "NoLevel").join()
            assertTrue(worlds.files.backups(a.id, "NoLevel").isEmpty())
            val foreign = WorldFiles(root.resolve("elsewhere"), services.trash).backup(a.id, gameDir, "Alpha")
            assertFailsWith<NoSuchFileException> { worlds.files.restore(a.id, gameDir, foreign) }

            Files.createDirectories(alpha.resolve("datapacks/pack"))
            Files.createDirectories(alpha.resolve("datapacks-disabled/pack"))
            val enabled = worlds.datapacks(a, "Alpha").first { it.enabled }
            assertFailsWith<FileAlreadyExistsException> { worlds.setDatapackEnabled(a, "Alpha", enabled, false) }
            assertTrue(Files.isDirectory(alpha.resolve("datapacks/pack")))
        }
    }

    @Test
    fun `P7-02 automatic backups run before launch and before updates, skip unchanged worlds and keep N`() {
        run { services ->
            val auto = services.worlds.autoBackups
            val a = instance(services, "Survival")
            val alpha = world(services.instances.gameDir(a.id), "Alpha", "Alpha", 1)
            world(services.instances.gameDir(a.id), "Beta", "Beta", 2)
            assertNull(auto.beforeLaunch(a.id), "no trigger on by default")
            auto.beforeUpdate(a.id)
            assertTrue(services.worlds.files.allBackups(a.id).isEmpty())
            auto.setSettings(a.id, AutoBackupSettings(beforeLaunch = true, beforeUpdates = true, keep = 80))
            assertEquals(AutoBackupSettings.MAX_KEEP, auto.settings(a.id).keep)
            assertNull(assertNotNull(auto.beforeLaunch(a.id)).invoke())
            assertEquals(1, services.worlds.files.backups(a.id, "Alpha").size)
            assertTrue(services.worlds.files.backups(a.id, "Alpha").single().path.fileName.toString().endsWith("-auto.zip"))

            // Nothing changed: no new backup. A changed world is backed up again before an update.
            auto.beforeLaunch(a.id)!!.invoke()
            assertEquals(1, services.worlds.files.backups(a.id, "Beta").size)
            Files.writeString(alpha.resolve("level.dat_old"), "changed")
            auto.beforeUpdate(a.id)
            assertEquals(2, services.worlds.files.backups(a.id, "Alpha").size)
            assertEquals(1, services.worlds.files.backups(a.id, "Beta").size)

            // Keep 1: after the next change only the newest backup stays.
            auto.setSettings(a.id, auto.settings(a.id).copy(keep = 1))
            Thread.sleep(1_100)
            Files.writeString(alpha.resolve("level.dat_old"), "changed again")
            auto.beforeUpdate(a.id)
            assertEquals(1, services.worlds.files.backups(a.id, "Alpha").size)

            // A world open in a game (its session.lock held) is skipped and named in the launch message.
            java.nio.channels.FileChannel.open(alpha.resolve("session.lock"), java.nio.file.StandardOpenOption.WRITE).use { ch ->
                ch.lock().use {
                    Files.writeString(alpha.resolve("level.dat_old"), "played")
                    val message = auto.beforeLaunch(a.id)!!.invoke()
                    assertTrue(message!!.contains("Alpha"), message)
                }
            }
        }
    }

    @Test
    fun `P7-03 a world's map renders its region to a cached tile with spawn and player markers, and stats add up`() {
        run { services ->
            val a = instance(services, "Survival")
            val gameDir = services.instances.gameDir(a.id)
            val dir = world(gameDir, "Alpha", "Alpha", 1, chunks = 2)
            val map = services.worldMaps.world(a.id, "Alpha")
            assertTrue(map.supported)
            assertEquals(MapPoint("minecraft:overworld", 10.0, 70.0, -20.0), map.markers.spawn)
            assertEquals(MapPoint("minecraft:overworld", 100.5, 64.0, -30.0), map.markers.player)
            val overworld = map.dimensions.single()
            services.worldMaps.render(a.id, "Alpha", "Alpha", overworld, 0.0, 0.0).join()
            val render = services.worldMaps.renders.value.getValue(services.worldMaps.renderKey(a.id, "Alpha", overworld.id))
            assertEquals(2, render.chunks)
            val tile = ImageIO.read(render.tiles.getValue(0 to 0).toFile())
            assertEquals(512, tile.width)
            assertTrue(tile.getRGB(20, 5) ushr 24 != 0, "second chunk drawn")
            assertEquals(0, tile.getRGB(40, 5) ushr 24, "no third chunk")

            val steve = "11111111-2222-3333-4444-555555555555"
            val alex = "66666666-7777-8888-9999-000000000000"
            Files.writeString(gameDir.resolve("usercache.json"), """[{"uuid":"$steve","name":"Steve"}]""")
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
            val report = services.worldStats.report(a.id, null, null, Language.EN)
            assertEquals("Steve", report.player?.label)
            assertEquals(2500, report.total.playTicks)
            assertEquals(9, report.total.blocksMined)
            assertEquals(setOf("minecraft:story/mine_stone"), report.advancements.done.keys)
            assertEquals(10, services.worldStats.report(a.id, "Alpha", alex, Language.EN).total.blocksMined)
            assertFailsWith<IllegalArgumentException> { services.worldStats.report("missing", null, null, Language.EN) }
        }
    }

    @Test
    fun `P7-04 a downloaded adventure map is placed as a new world under a free name, and a non-world is refused`() {
        run { services ->
            val a = instance(services, "Maps")
            val gameDir = services.instances.gameDir(a.id)
            val zip = root.resolve("map.zip")
            ZipOutputStream(Files.newOutputStream(zip)).use { z ->
                for (name in listOf("Sky Castle/level.dat", "Sky Castle/region/r.0.0.mca", "Sky Castle/session.lock")) {
                    z.putNextEntry(ZipEntry(name)); z.write(name.toByteArray())
                }
            }
            assertEquals("Sky Castle!", AdventureMaps.place(gameDir, zip, "Sky Castle!"))
            assertEquals("Sky Castle! (2)", AdventureMaps.place(gameDir, zip, "Sky Castle!"))
            assertEquals("Map", MapRules.folderName("???"))
            assertTrue(Files.exists(gameDir.resolve("saves/Sky Castle!/region/r.0.0.mca")))
            assertFalse(Files.exists(gameDir.resolve("saves/Sky Castle!/session.lock")))

            val notAWorld = root.resolve("readme.zip")
            ZipOutputStream(Files.newOutputStream(notAWorld)).use { z -> z.putNextEntry(ZipEntry("readme.txt")); z.write(1) }
            assertFailsWith<UserFacingException> { AdventureMaps.place(gameDir, notAWorld, "Readme") }
            assertEquals(listOf("Sky Castle!", "Sky Castle! (2)"), Files.list(gameDir.resolve("saves")).use { s -> s.map { it.fileName.toString() }.sorted().toList() })
        }
    }
}
