/*
 * Finds a world's dimension region folders and lists their region files as tiles. It reads spawn
 * and player positions from level.dat and player files, and renders region images into a PNG
 * cache. dimensions calls regions to drop dimensions without a usable file. renderTile and cached
 * both name files through tileFile, so changing that format changes cache lookup and cleanup
 * together. ordered sorts tiles by distance from a point.
 */
package com.allavel.launcher.game.world.map

import com.allavel.launcher.core.nbt.Nbt
import com.allavel.launcher.core.nbt.NbtCompound
import com.allavel.launcher.core.nbt.NbtIntArray
import com.allavel.launcher.core.nbt.NbtList
import com.allavel.launcher.core.nbt.NbtString
import com.allavel.launcher.core.storage.SafePaths
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.math.abs

object WorldMap {
  /**
   * Part of every cache file name; raising it makes existing PNGs miss in cached, and each
   * region's older renders are deleted the next time it is rendered.
   */
  const val RENDER_VERSION = 1
  const val MAX_REGIONS = 20_000
  private const val MAX_HEIGHT = 1e8

  fun dimensions(worldDir: Path): List<MapDimension> {
    val found = linkedMapOf<String, MapDimension>()
    val modern = worldDir.resolve("dimensions")
    fun add(id: String, directory: Path) {
      // The first directory added for an id wins, so the dimensions/ layout is preferred over the
      // legacy region, DIM-1 and DIM1 folders. Symbolic links are not followed.
      if (id !in found && directory.isDirectory(LinkOption.NOFOLLOW_LINKS)) found[id] = MapDimension(id, directory)
    }
    add("minecraft:overworld", modern.resolve("minecraft/overworld/region"))
    add("minecraft:overworld", worldDir.resolve("region"))
    add("minecraft:the_nether", modern.resolve("minecraft/the_nether/region"))
    add("minecraft:the_nether", worldDir.resolve("DIM-1/region"))
    add("minecraft:the_end", modern.resolve("minecraft/the_end/region"))
    add("minecraft:the_end", worldDir.resolve("DIM1/region"))
    if (modern.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
      modern.listDirs().sortedBy { it.name }.forEach { namespace ->
        namespace.listDirs().sortedBy { it.name }.forEach { path ->
          val id = "${namespace.name}:${path.name}"
          // Pairs whose folder names fail the SafePaths check are skipped.
          if (SafePaths.isSafeFileName(namespace.name) && SafePaths.isSafeFileName(path.name)) {
            add(id, path.resolve("region"))
          }
        }
      }
    }
    // Only dimensions with at least one usable region file are listed.
    return found.values.filter { regions(it, 1).isNotEmpty() }
  }

  /**
   * Any I/O error yields an empty list, and at most 256 directories are taken in listing order
   * before the caller sorts them.
   */
  private fun Path.listDirs(): List<Path> = runCatching {
    Files.list(this).use { s -> s.filter { it.isDirectory(LinkOption.NOFOLLOW_LINKS) }.limit(256).toList() }
  }.getOrDefault(emptyList())

  /**
   * The limit counts files whose names parse as region coordinates before the size check, so fewer
   * tiles than limit can come back.
   */
  fun regions(dimension: MapDimension, limit: Int = MAX_REGIONS): List<RegionTile> = runCatching {
    Files.list(dimension.regionDir).use { s ->
      s.filter { p -> p.isRegularFile(LinkOption.NOFOLLOW_LINKS) && RegionReader.coordinates(p.name) != null }
        .limit(limit.toLong()).toList()
        .mapNotNull { file ->
          val (x, z) = RegionReader.coordinates(file.name)!!
          val size = Files.size(file)
          // Files under 8192 bytes cannot hold a region header's two 4096-byte tables.
          if (size < 8192L) null
          else RegionTile(x.toInt(), z.toInt(), file, Files.getLastModifiedTime(file).toMillis(), size)
        }
    }
  }.getOrDefault(emptyList())

  fun markers(worldDir: Path): MapMarkers {
    // A missing or unreadable level.dat gives both markers as null.
    val root = runCatching { Nbt.readGzip(worldDir.resolve("level.dat")).compound("Data") }.getOrNull()
    val data = root
      ?: return MapMarkers(null, null)

    // A spawn compound with a three-int pos wins; otherwise SpawnX and SpawnZ are used, with
    // SpawnY defaulting to 64.
    val spawn = data.compound("spawn")?.let { spawn ->
      (spawn.get("pos") as? NbtIntArray)?.value?.takeIf { it.size == 3 }?.let { pos ->
        MapPoint(spawn.string("dimension") ?: "minecraft:overworld", pos[0].toDouble(), pos[1].toDouble(), pos[2].toDouble())
      }
    } ?: data.number("SpawnX")?.let { x ->
      data.number("SpawnZ")?.let { z ->
        MapPoint("minecraft:overworld", x.toDouble(), data.number("SpawnY")?.toDouble() ?: 64.0, z.toDouble())
      }
    }

    // Player data embedded in level.dat is preferred to a separate player file.
    val playerPoint = data.compound("Player")?.let { playerPoint(it) }
      ?: playerFile(worldDir, data)?.let {
        runCatching { playerPoint(Nbt.readGzip(it)) }.getOrNull()
      }

    return MapMarkers(spawn, playerPoint)
  }

  private fun playerPoint(player: NbtCompound): MapPoint? {
    // Non-numeric entries are dropped, so the size check then fails; any coordinate beyond ±1e8
    // also yields null.
    val pos = ((player.get("Pos") as? NbtList)?.items)
      ?.mapNotNull { it.asNumber()?.toDouble() }
      ?.takeIf { it.size == 3 && it.all { n -> abs(n) <= MAX_HEIGHT } } ?: return null
    // A string names the dimension directly; number -1 means the nether, 1 the end, and any other
    // number or a missing tag the overworld.
    val dimension = when (val value = player.get("Dimension")) {
      is NbtString -> value.value
      null -> "minecraft:overworld"
      else -> when (value.asNumber()?.toInt()) { -1 -> "minecraft:the_nether"
        1 -> "minecraft:the_end"; else -> "minecraft:overworld" }
    }
    return MapPoint(dimension, pos[0], pos[1], pos[2])
  }

  internal fun playerFile(worldDir: Path, data: NbtCompound?): Path? {
    val directories = listOf(worldDir.resolve("players/data"), worldDir.resolve("playerdata"))
    val array = (data?.get("singleplayer_uuid") as? NbtIntArray)?.value?.takeIf { it.size == 4 }
    val uuid = array?.let {
      // Each low int is masked to 32 bits so sign extension cannot clear the high word; for
      // example, -1 becomes 0xffffffff rather than -1L.
      UUID((it[0].toLong() shl 32) or (it[1].toLong() and 0xffff_ffffL),
        (it[2].toLong() shl 32) or (it[3].toLong() and 0xffff_ffffL)).toString()
    }
    // players/data is checked before playerdata for the UUID-named file.
    if (uuid != null) directories.map { it.resolve("$uuid.dat") }.firstOrNull { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }?.let { return it }
    // Without a matching UUID file, the newest .dat across both folders is used, with up to 10,000
    // per folder; unreadable timestamps count as 0.
    return directories.flatMap { directory ->
      runCatching {
        Files.list(directory).use { stream ->
          stream.filter { it.name.endsWith(".dat") && it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }.limit(10_000).toList()
        }
      }.getOrDefault(emptyList())
    }.maxByOrNull { runCatching { Files.getLastModifiedTime(it).toMillis() }.getOrDefault(0L) }
  }

  /**
   * Tile (-1, 2) modified at 1000 maps to <dimension.key>/r.-1.2.1000.v1.png, so an edited region
   * gets a new name.
   */
  fun tileFile(cacheDir: Path, dimension: MapDimension, tile: RegionTile): Path = cacheDir
    .resolve(dimension.key).resolve("r.${tile.x}.${tile.z}.${tile.modified}.v$RENDER_VERSION.png")

  fun cached(cacheDir: Path, dimension: MapDimension, tile: RegionTile): Path? =
    tileFile(cacheDir, dimension, tile).takeIf { it.isRegularFile() }

  fun renderTile(
    cacheDir: Path,
    dimension: MapDimension,
    tile: RegionTile,
    isActive: () -> Boolean = { true },
  ): Pair<Path, RegionImage> {
    val image = MapRenderer.renderRegion(tile.file, dimension.ceiling, isActive)
    val target = tileFile(cacheDir, dimension, tile)
    target.parent.createDirectories()
    val png = BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB)
    // image.pixels is read as 512×512 ARGB ints in row order with a stride of 512.
    png.setRGB(0, 0, 512, 512, image.pixels, 0, 512)
    // Writing to .part and then moving atomically means a reader never sees a half-written PNG.
    val temp = target.resolveSibling("${target.name}.part")
    temp.outputStream().use { output -> ImageIO.write(png, "png", output) }
    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    // Removes older renders of the same region.
    runCatching {
      // The trailing dot after z keeps r.1.2.* from matching region 1, 20. Deletion errors are
      // ignored.
      target.parent.listDirectoryEntries("r.${tile.x}.${tile.z}.*").filter { it != target && it.name.endsWith(".png") }.forEach { it.deleteIfExists() }
    }
    return target to image
  }

  fun ordered(tiles: List<RegionTile>, centerX: Double, centerZ: Double): List<RegionTile> =
    tiles.sortedBy {
      // A region spans 512 blocks, so its center is x*512+256; for tile (1, 0) around the origin,
      // dx=768, dz=256, key 655360.
      val dx = it.x * 512.0 + 256.0 - centerX
      val dz = it.z * 512.0 + 256.0 - centerZ
      // Squared distance orders tiles the same way as true distance, and the stable sort keeps
      // ties in input order.
      dx * dx + dz * dz
    }
}
