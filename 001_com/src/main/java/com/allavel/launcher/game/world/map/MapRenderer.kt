package com.allavel.launcher.game.world.map

import com.allavel.launcher.core.nbt.NbtCompound
import com.allavel.launcher.core.nbt.NbtList
import com.allavel.launcher.core.nbt.NbtLongArray
import com.allavel.launcher.core.nbt.NbtString
import com.allavel.launcher.core.nbt.NbtTag

import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.math.min

/**
 * Renders one region file to a color grid using the topmost block of each
 * column (or the underside of the roof, for the ceiling view).
 */
object MapRenderer {

    /** Oldest chunk data version this renderer reads (chunks without a Level wrapper). */
    const val MIN_DATA_VERSION = 2844

    /** One 512x512 image; row bias gives terrain a cheap height shading. */
    fun renderRegion(
        file: Path,
        ceiling: Boolean,
        isActive: () -> Boolean = { true },
    ): RegionImage {
        val pixels = IntArray(SIZE * SIZE)
        val heights = IntArray(SIZE * SIZE) { Int.MIN_VALUE }
        val water = BooleanArray(SIZE * SIZE)
        var chunks = 0
        var skipped = 0
        var unsupported = 0
        RegionReader(file).use { r ->
            for (cz in 0 until 32) {
                for (cx in 0 until 32) {
                    if (!r.has(cx, cz)) continue
                    // Checked once per present chunk; the exception leaves use{} and closes the
                    // reader.
                    if (!isActive()) {
                        throw CancellationException("Map render cancelled")
                    }
                    val root = try {
                        r.chunk(cx, cz) ?: continue
                    } catch (ignored: ChunkSkipped) {
                        skipped++
                        continue
                    }
                    when (renderChunk(root, ceiling, cx * 16, cz * 16, pixels, heights, water)) {
                        ChunkResult.DRAWN -> chunks++
                        ChunkResult.UNSUPPORTED -> unsupported++
                        ChunkResult.SKIPPED -> skipped++
                        // Not fully generated: neither drawn nor counted.
                        ChunkResult.NOT_FULL -> Unit
                    }
                }
            }
        }
        shade(pixels, heights, water)
        return RegionImage(pixels, chunks, skipped, unsupported)
    }

    @Suppress("CyclomaticComplexMethod", "LongParameterList", "LongMethod")
    internal fun renderChunk(
        root: NbtCompound,
        ceiling: Boolean,
        px: Int,
        pz: Int,
        pixels: IntArray,
        heights: IntArray,
        water: BooleanArray,
    ): ChunkResult {
        val version = root.number("DataVersion")?.toInt() ?: 0
        // A Level wrapper marks the older layout, which is reported as unsupported.
        val newFormat = root.compound("Level") == null && version >= MIN_DATA_VERSION
        if (!newFormat) return ChunkResult.UNSUPPORTED

        // A missing Status is treated as fully generated.
        val status = root.string("Status")?.removePrefix("minecraft:")
        // A chunk that is still generating is left out of the map.
        if (status != null && status != "full") return ChunkResult.NOT_FULL

        val parsed = HashMap<Int, Section>()
        val sectionList = root["sections"] as? NbtList ?: return ChunkResult.SKIPPED
        if (sectionList.items.size > MAX_SECTIONS) return ChunkResult.SKIPPED
        for (item in sectionList.items) {
            val s = item as? NbtCompound ?: continue
            val y = s.number("Y")?.toInt() ?: continue
            // A section that fails to parse is left out, and a repeated Y keeps the later one.
            parsed[y] = parseSection(s) ?: continue
        }
        if (parsed.isEmpty()) return ChunkResult.SKIPPED

        // Without yPos the lowest parsed section sets the window.
        val minSection = root.number("yPos")?.toInt() ?: parsed.keys.min()
        val maxSection = parsed.keys.max()
        // yPos comes from disk: keep the section window sane.
        if (maxSection - minSection >= MAX_SECTIONS) return ChunkResult.SKIPPED
        // One slot per section index from minSection to maxSection.
        val sections = arrayOfNulls<Section>(maxSection - minSection + 1)
        // Sections below yPos have no slot and are dropped.
        for ((y, s) in parsed) if (y >= minSection) sections[y - minSection] = s
        val minY = minSection * 16
        val maxY = maxSection * 16 + 15

        // shr floors negative heights, so y -1 maps to section -1, and "and 15" gives local y 15.
        fun section(y: Int): Section? = sections.getOrNull((y shr 4) - minSection)

        // Outside the ceiling view, each column starts at its WORLD_SURFACE height.
        val topHeights = if (ceiling) null else heightmap(root.compound("Heightmaps"), "WORLD_SURFACE")

        for (z in 0 until 16) for (x in 0 until 16) {
            val start = when {
                // The ceiling view starts no higher than 125 blocks above the lowest section.
                ceiling -> min(maxY, minY + 125)
                // The stored height is one above the top block: with minY -64 and a stored 100,
                // the scan starts at y 35.
                topHeights != null -> (minY + topHeights[z * 16 + x] - 1).coerceAtMost(maxY)
                else -> maxY
            }
            var y = start
            // Ceiling view: walk down through the roof to the first open
            // block, so what lies below the roof is drawn instead of the roof.
            if (ceiling) {
                while (y >= minY) {
                    val look = section(y)?.look(x, y and 15, z)
                    // A missing section counts as open, which ends the walk through the roof.
                    if (look == null || look == BlockLook.SKIP) break
                    y--
                }
                // A column that is solid all the way down falls back to its start, so the roof
                // itself is drawn.
                if (y < minY) y = start
            }
            var look: BlockLook? = null
            var biome = ""
            while (y >= minY) {
                val s = section(y)
                if (s == null) {
                    // An absent section is skipped whole: from y 37 the scan jumps to 31.
                    y = ((y shr 4) shl 4) - 1
                    continue
                }
                val candidate = s.look(x, y and 15, z)
                if (candidate != BlockLook.SKIP) {
                    look = candidate
                    biome = s.biome(x, y and 15, z)
                    break
                }
                y--
            }
            val topLook = look ?: continue
            val index = (pz + z) * SIZE + px + x
            // Columns with no block keep Int.MIN_VALUE, which shade() treats as no neighbour.
            heights[index] = y
            if (topLook.water) {
                // Count the water below the surface (up to 16) to darken deeper water.
                var depth = 1
                var below = y - 1
                while (depth < 16 && below >= minY) {
                    val under = section(below)?.look(x, below and 15, z)
                    if (under == null || !under.water) break
                    depth++
                    below--
                }
                val base = Biomes.tint(topLook, biome)
                // Depth 1 keeps full color; depth 16 scales to 1 - 15 * 0.035 = 0.475.
                pixels[index] = argb(BlockColors.darken(base, 1.0 - (depth - 1) * 0.035))
                water[index] = true
            } else {
                pixels[index] = argb(Biomes.tint(topLook, biome))
            }
        }
        return ChunkResult.DRAWN
    }

    @Suppress("LongParameterList")
    private class Section(
        val looks: Array<BlockLook>,
        val data: LongArray?,
        val bits: Int,
        val biomes: Array<String>,
        val biomeData: LongArray?,
        val biomeBits: Int,
    ) {
        fun look(x: Int, y: Int, z: Int): BlockLook {
            val d = data ?: return looks[0]
            // Block order is y, z, x: (3, 2, 1) is 2*256 + 1*16 + 3 = 531.
            val index = packed(d, bits, (y shl 8) or (z shl 4) or x)
            // An index beyond the palette draws as plain grey instead of failing.
            return if (index < looks.size) looks[index] else BlockLook(0x8A8A8A)
        }

        /** Biomes are stored at 4x4x4 resolution. */
        fun biome(x: Int, y: Int, z: Int): String {
            if (biomes.isEmpty()) return ""
            val d = biomeData ?: return biomes[0]
            // 64 biome cells per section, x in the low two bits: local (5, 9, 14) gives 2*16 + 3*4
            // + 1 = 45.
            val index = packed(d, biomeBits, ((y shr 2) shl 4) or ((z shr 2) shl 2) or (x shr 2))
            return if (index < biomes.size) biomes[index] else biomes[0]
        }
    }

    private fun parseSection(section: NbtCompound): Section? {
        val states = section.compound("block_states") ?: return null
        val paletteTag = states["palette"] as? NbtList ?: return null
        // The return exits parseSection, so one unnamed palette entry drops the whole section.
        val names = paletteTag.items.map { blockName(it) ?: return null }
        if (names.isEmpty() || names.size > 4096) return null
        val looks = Array(names.size) { BlockColors.look(names[it]) }
        val blockData = (states["data"] as? NbtLongArray)?.value
        val blockBits = bitsFor(names.size, 4)
        // A long array of the wrong length would make packed() read the wrong
        // bits for every block, so the whole section is dropped.
        if (names.size > 1 &&
            (blockData == null || blockData.size != (4096 + 64 / blockBits - 1) / (64 / blockBits))
        ) {
            return null
        }

        val biomeTag = section.compound("biomes")
        val biomePalette = biomeTag?.get("palette") as? NbtList
        val biomes = biomePalette?.items?.mapNotNull { (it as? NbtString)?.value }?.toTypedArray()
            ?: emptyArray()
        val biomeBits = bitsFor(biomes.size, 1)
        var biomeData = (biomeTag?.get("data") as? NbtLongArray)?.value
        if (biomes.size > 1 &&
            (biomeData == null || biomeData.size != (64 + 64 / biomeBits - 1) / (64 / biomeBits))
        ) {
            // Bad biome data costs only biome detail; biome() then falls back to the first palette
            // entry.
            biomeData = null
        }

        return Section(
            looks,
            if (names.size > 1) blockData else null,
            blockBits,
            biomes,
            if (biomes.size > 1) biomeData else null,
            biomeBits,
        )
    }

    /** Reads the index-th value of the given bit width; values never span a long boundary. */
    private fun packed(data: LongArray, bits: Int, index: Int): Int {
        val perLong = 64 / bits
        // With 5 bits, 12 values fit per long; index 25 is in long 2 at bit 5.
        val shifted = data[index / perLong] ushr (index % perLong * bits)
        return (shifted and ((1L shl bits) - 1)).toInt()
    }

    /** Smallest bit width, at least minimum, that can index paletteSize entries. */
    private fun bitsFor(paletteSize: Int, minimum: Int): Int {
        var bits = minimum
        while (1 shl bits < paletteSize) bits++
        return bits
    }

    internal fun heightmap(maps: NbtCompound?, name: String): IntArray? {
        val data = (maps?.get(name) as? NbtLongArray)?.value ?: return null
        // The value width is the one that makes 256 values fill exactly this many longs.
        val bits = (1..32).firstOrNull { (256 + 64 / it - 1) / (64 / it) == data.size } ?: return null
        // Heights are relative to the section window's bottom. 37 longs give 9 bits (7 per long),
        // since (256 + 6) / 7 = 37.
        return IntArray(16 * 16) { packed(data, bits, it) }
    }

    internal fun blockName(tag: NbtTag): String? =
        when (tag) {
            is NbtString -> tag.value
            is NbtCompound -> tag.string("Name") ?: tag.string("id") ?: tag.string("")
            else -> null
        }

    /**
     * Forces full opacity, so any drawn pixel is nonzero.
     */
    private fun argb(rgb: Int): Int = rgb or (0xFF shl 24)

    /** Lightens pixels higher than their northern neighbour and darkens lower ones; water stays flat. */
    private fun shade(pixels: IntArray, heights: IntArray, water: BooleanArray) {
        // Row 0 has no northern neighbour and stays unshaded. Order does not matter because only
        // heights are compared.
        for (z in SIZE - 1 downTo 1) {
            val row = z * SIZE
            val above = (z - 1) * SIZE
            for (x in 0 until SIZE) {
                val i = row + x
                // Zero means nothing was drawn for that column.
                if (pixels[i] == 0 || water[i]) continue
                val north = heights[above + x]
                if (north == Int.MIN_VALUE) continue
                val rgb = pixels[i] and 0xFFFFFF
                pixels[i] = argb(
                    when {
                        heights[i] > north -> BlockColors.mix(rgb, 0xFFFFFF, 0.14)
                        heights[i] < north -> BlockColors.darken(rgb, 0.84)
                        else -> rgb
                    },
                )
            }
        }
    }

    private const val SIZE = 512
    private const val NO_HEIGHT = Int.MIN_VALUE
    private const val MAX_SECTIONS = 256

    /** Outcome of rendering one chunk; NOT_FULL chunks are not counted. */
    enum class ChunkResult { DRAWN, NOT_FULL, UNSUPPORTED, SKIPPED }
}

class RegionImage(
    val pixels: IntArray,
    val chunks: Int,
    val chunksSkipped: Int,
    val chunksUnsupported: Int,
) {
    override fun equals(other: Any?) = other is RegionImage &&
        chunks == other.chunks && chunksSkipped == other.chunksSkipped &&
        chunksUnsupported == other.chunksUnsupported && pixels.contentEquals(other.pixels)

    /**
     * Hashing only pixels stays consistent with equals, which also requires equal pixels.
     */
    override fun hashCode(): Int = pixels.contentHashCode()
}
