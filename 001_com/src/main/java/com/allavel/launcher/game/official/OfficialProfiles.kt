package com.allavel.launcher.game.official

import com.allavel.launcher.instances.Instance
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Builds the Allavel launcher-profile entries for the official launcher. */
object OfficialProfiles {

    private val BLOCKS = mapOf(
        "cube" to "Crafting_Table", "grass" to "Grass", "pickaxe" to "Iron_Ore",
        "shield" to "Iron_Block", "diamond" to "Diamond_Block", "castle" to "Brick",
        "rocket" to "TNT", "flask" to "Enchanting_Table", "tree" to "Log_Oak",
        "flame" to "Furnace_On", "bolt" to "Redstone_Block", "star" to "Glowstone",
        "terrain" to "Dirt", "map" to "Bookshelf", "pets" to "Creeper_Head",
        "music" to "Chest",
    )
    const val DEFAULT_BLOCK = "Crafting_Table"

    /** Name of the launcher profile for an instance. */
    fun profileName(instance: Instance): String = "Allavel · ${instance.name}"

    /**
     * JVM args as one space-joined string, memory flags first. Any arg containing whitespace is
     * wrapped in quotes, with its inner quotes escaped.
     */
    fun javaArgs(minMemoryMb: Int, maxMemoryMb: Int, jvmArgs: List<String>, clientArgs: List<String>): String =
        (listOf("-Xms${minMemoryMb}M", "-Xmx${maxMemoryMb}M") + jvmArgs + clientArgs).joinToString(" ") { a ->
            if (a.any(Char::isWhitespace)) "\"${a.replace("\"", "\\\"")}\"" else a
        }

    fun profile(name: String, versionId: String, gameDir: Path, javaArgs: String, icon: String,
                now: Instant, resolution: Pair<Int, Int>? = null): JsonObject {
        // created and lastUsed share one timestamp.
        val ts = LauncherProfiles.timestamp(now)
        return buildJsonObject {
            put("created", ts)
            put("gameDir", gameDir.toAbsolutePath().toString())
            put("icon", icon)
            put("javaArgs", javaArgs)
            put("lastUsed", ts)
            put("lastVersionId", versionId)
            put("name", name)
            // The pair is (width, height). The key is left out entirely when it is null.
            resolution?.let { put("resolution", buildJsonObject { put("height", it.second); put("width", it.first) }) }
            put("type", "custom")
        }
    }

    /** The instance's icon: a data URI of the custom icon file when the instance uses one, else a block name. */
    fun icon(instance: Instance, customIcon: Path?): String {
        if (instance.icon == "custom" && customIcon != null && Files.isRegularFile(customIcon)) {
            // Any failure while reading or encoding the custom file falls back to the block name
            // below instead of failing the whole profile.
            runCatching { pngDataUri(customIcon) }.getOrNull()?.let { return it }
        }
        // Keys without an entry in BLOCKS fall back to DEFAULT_BLOCK. So does "custom" when the
        // file is missing or unusable.
        return BLOCKS[instance.icon] ?: DEFAULT_BLOCK
    }

    /** Downscales the image to fit within [maxSize] and encodes it as `data:image/png;base64,...`. */
    fun pngDataUri(file: Path, maxSize: Int = 128): String {
        // ImageIO.read returns null for unreadable formats, so that case becomes an IOException.
        val src = ImageIO.read(file.toFile()) ?: throw IOException("Not an image: $file")
        // Scale is capped at 1.0 so small images are never enlarged. For example, 512x256 with
        // maxSize 128 gives 0.25, so the output is 128x64.
        val scale = minOf(1.0, maxSize.toDouble() / maxOf(src.width, src.height))
        val out = if (scale >= 1.0) src else {
            // The floor of 1 keeps very thin images drawable: 1000x3 scales to 128x0, which
            // becomes 128x1.
            val w = maxOf(1, (src.width * scale).toInt()); val h = maxOf(1, (src.height * scale).toInt())
            val dst = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            val g = dst.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(src, 0, 0, w, h, null); g.dispose(); dst
        }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(out, "png", it) }.toByteArray()
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes)
    }
}
