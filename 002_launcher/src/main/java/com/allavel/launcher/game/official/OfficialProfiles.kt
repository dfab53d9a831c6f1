package com.allavel.launcher.game.official

import com.allavel.launcher.instances.Instance
import java.nio.file.Path
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds Mojang `launcher_profiles.json` `profiles` entries from an [Instance]: game directory,
 * JVM/memory arguments, icon, and name.
 */
internal object OfficialProfiles {

  /**
   * instance.icon → Mojang "Blocks" icon keyword (the square launcher icon). Used when no
   * custom PNG icon applies.
   */
  private val BLOCKS = mapOf(
    "cube" to "Crafting_Table", "grass" to "Grass", "pickaxe" to "Iron_Ore",
    "shield" to "Iron_Block", "diamond" to "Diamond_Block", "castle" to "Brick",
    "rocket" to "TNT", "flask" to "Enchanting_Table", "tree" to "Log_Oak",
    "flame" to "Furnace_On", "bolt" to "Redstone_Block", "star" to "Glowstone",
    "terrain" to "Dirt", "map" to "Bookshelf", "pets" to "Creeper_Head",
    "music" to "Chest",
  )

  /**
   * Same keyword as the "cube" entry, so unknown icon keys look like cube.
   */
  const val DEFAULT_BLOCK = "Crafting_Table"

  /** The profile's displayed name. */
  fun profileName(instance: Instance): String = "Allavel · ${instance.name}"

  /**
   * The `javaArgs` string: memory flags plus JVM args plus client args, joined on spaces.
   * Args containing whitespace are wrapped in quotes, with inner quotes escaped.
   */
  fun javaArgs(minMemoryMb: Int, maxMemoryMb: Int, jvmArgs: List<String>, clientArgs: List<String>): String =
    (listOf("-Xms${minMemoryMb}M", "-Xmx${maxMemoryMb}M") + jvmArgs + clientArgs)
      .joinToString(" ") { if (it.any(Char::isWhitespace)) "\"${it.replace("\"", "\\\"")}\"" else it }

  /**
   * One `profiles` entry. [icon] is the result of [icon] (PNG data URI or a Blocks keyword).
   * [resolution] is the window size (width to height), added only when non-null.
   * `lastUsed` equals `created`, and `type` is always "custom".
   */
  fun profile(
    name: String,
    versionId: String,
    gameDir: Path,
    javaArgs: String,
    icon: String,
    now: Instant,
    resolution: Pair<Int, Int>? = null,
  ): JsonObject {
    // One timestamp for both fields keeps created and lastUsed identical.
    val ts = LauncherProfiles.timestamp(now)
    return buildJsonObject {
      put("created", ts)
      put("gameDir", gameDir.toAbsolutePath().toString())
      put("icon", icon)
      put("javaArgs", javaArgs)
      put("lastUsed", ts)
      put("lastVersionId", versionId)
      put("name", name)
      if (resolution != null) put("resolution", buildJsonObject {
        // The pair is width to height, so second is height.
        put("height", resolution.second); put("width", resolution.first)
      })
      put("type", "custom")
    }
  }

  /**
   * The profile's icon: the custom PNG as a data URI when `instance.icon == "custom"` and
   * [customIcon] is a regular file that decodes, else the Blocks keyword for `instance.icon`
   * (unknown keys fall back to [DEFAULT_BLOCK]). A file that fails to decode silently falls
   * back to the keyword.
   */
  fun icon(instance: Instance, customIcon: Path?): String {
    // Directories and missing paths skip decoding and go straight to the keyword.
    if (instance.icon == "custom" && customIcon != null && java.nio.file.Files.isRegularFile(customIcon))
      // Any read, decode or encode failure becomes null here and falls through to the keyword.
      runCatching { pngDataUri(customIcon) }.getOrNull()?.let { return it }
    return BLOCKS[instance.icon] ?: DEFAULT_BLOCK
  }

  /** A PNG as a `data:image/png;base64,…` URI, scaled down so its longest side is ≤ [maxSize]. */
  fun pngDataUri(file: Path, maxSize: Int = 128): String {
    // ImageIO returns null for unreadable formats; throwing routes that into the fallback.
    val source = javax.imageio.ImageIO.read(file.toFile())
      ?: throw java.io.IOException("Not an image: $file")
    // A 512×256 image gives 0.25, so 128×64; images within maxSize keep scale 1 and aren't
    // redrawn.
    val scale = minOf(1.0, maxSize.toDouble() / maxOf(source.width, source.height))
    val out = if (scale >= 1.0) source else {
      // Without the floor, a 1000×3 image would shrink its short side to 0.
      val w = (source.width * scale).toInt().coerceAtLeast(1)
      val h = (source.height * scale).toInt().coerceAtLeast(1)
      // ARGB keeps the source's transparency in the scaled copy.
      val scaled = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB)
      val g = scaled.createGraphics()
      g.setRenderingHint(
        java.awt.RenderingHints.KEY_INTERPOLATION,
        java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR,
      )
      g.drawImage(source, 0, 0, w, h, null)
      g.dispose()
      scaled
    }
    // Always re-encoded as PNG, so any format ImageIO reads still matches the image/png prefix.
    val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(out, "png", it) }.toByteArray()
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
  }
}
