package com.allavel.launcher.game.world.map

import com.allavel.launcher.core.nbt.Nbt
import com.allavel.launcher.core.nbt.NbtCompound
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Random access over an Anvil `.mca` file.
 *
 * The header is read once, up front (the file is rejected then if it is too small to be a region
 * file). Chunks are read on demand, with compressed and decompressed sizes capped. Data that exists
 * but cannot be used throws [ChunkSkipped].
 */
class RegionReader(private val file: Path) : Closeable {

    private val channel: FileChannel = FileChannel.open(file, StandardOpenOption.READ)
    private val fileSize: Long = channel.size()

    /** Sector offset and sector count per local slot; 0 means the chunk is absent. */
    private val locations = IntArray(1024)

    init {
        try {
            // Failing here rejects the file: the catch below closes the channel and the exception
            // escapes the constructor, so half-opened files never leak.
            if (fileSize < HEADER.toLong()) throw IOException("${file.fileName} is not a region file (${fileSize} bytes)")
            // Only the first sector is read, because 1024 four-byte big-endian ints fill it
            // exactly. The timestamp sector is never used.
            val header = ByteBuffer.allocate(SECTOR)
            readFully(header, 0L)
            header.flip()
            // Slot order matches index(): x + z * 32.
            for (slot in locations.indices) locations[slot] = header.int
        } catch (e: Throwable) {
            channel.close()
            throw e
        }
    }

    /** Whether the chunk at the given local coordinates exists (does not read its data). */
    fun has(localX: Int, localZ: Int): Boolean = locations[index(localX, localZ)] != 0

    /**
     * The chunk NBT, or null when not present. Throws [ChunkSkipped] for data that exists but cannot
     * be used.
     */
    fun chunk(localX: Int, localZ: Int): NbtCompound? {
        val location = locations[index(localX, localZ)]
        if (location == 0) return null
        // The top three bytes are the offset in sectors and the low byte is the sector count. For
        // example, 0x00000302 means offset 3 * 4096 = 12288 and 2 sectors.
        val offset = (location ushr 8).toLong() * SECTOR
        val sectors = location and 0xff
        // An offset below HEADER would point into the header. The extra 5 bytes cover the length
        // int and the type byte.
        if (offset < HEADER || sectors == 0 || offset + 5 > fileSize) throw ChunkSkipped("bad location")

        val head = ByteBuffer.allocate(5)
        readFully(head, offset)
        head.flip()
        val length = head.int
        val type = head.get().toInt() and 0xff
        // The length includes the type byte, and with its own 4 bytes it must fit the allotted
        // sectors. For example, 2 sectors allow a length of at most 8188.
        if (length < 1 || length > MAX_COMPRESSED ||
            length.toLong() + 4 > sectors.toLong() * SECTOR || offset + 4 + length > fileSize
        ) {
            throw ChunkSkipped("bad length $length")
        }
        // The high type bit marks data kept in a separate file, and only the region file is read
        // here.
        if (type and EXTERNAL != 0) throw ChunkSkipped("stored outside the region file")

        // The type byte is already consumed, so the payload is length - 1 bytes. A length of 1
        // gives an empty payload.
        val data = ByteBuffer.allocate(length - 1)
        readFully(data, offset + 5)
        val compressed = data.array()

        // The cap also bounds pathological inflate ratios, not only honestly large chunks.
        val limit = minOf(MAX_DECOMPRESSED, compressed.size * MAX_RATIO + 65_536L)
        // These are the Anvil type codes: 1 gzip, 2 zlib, 3 uncompressed.
        val raw: InputStream = when (type) {
            1 -> GZIPInputStream(ByteArrayInputStream(compressed))
            2 -> InflaterInputStream(ByteArrayInputStream(compressed))
            3 -> ByteArrayInputStream(compressed)
            4 -> throw ChunkSkipped("LZ4 compression is not supported")
            else -> throw ChunkSkipped("unknown compression $type")
        }
        return try {
            // Limited sits beneath the buffer, so bytes read ahead also count against the budget.
            DataInputStream(BufferedInputStream(Limited(raw, limit), 32_768)).use { Nbt.readRoot(it).second }
        } catch (e: ChunkSkipped) {
            throw e
        } catch (e: EOFException) {
            throw ChunkSkipped("truncated chunk")
        } catch (e: IOException) {
            throw ChunkSkipped(e.message ?: "unreadable chunk")
        }
    }

    /**
     * A single channel read may return fewer bytes than asked, so the loop keeps going until the
     * buffer is full.
     */
    private fun readFully(buffer: ByteBuffer, position: Long) {
        var pos = position
        while (buffer.hasRemaining()) {
            val n = channel.read(buffer, pos)
            if (n < 0) throw ChunkSkipped("unexpected end of file")
            pos += n
        }
    }

    override fun close() = channel.close()

    /**
     * Throws once the byte budget is spent. A read after exactly `left` bytes throws even if the
     * data ends there.
     */
    private class Limited(input: InputStream, private var left: Long) : FilterInputStream(input) {
        private fun over(): Nothing = throw ChunkSkipped("chunk data too large after decompression")

        override fun read(): Int {
            if (left <= 0) over()
            val b = super.read()
            if (b >= 0) left--
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (left <= 0) over()
            // The request is clipped to `left` so one bulk read cannot overshoot the budget.
            val n = super.read(b, off, minOf(len.toLong(), left).toInt())
            if (n > 0) left -= n
            return n
        }

        override fun skip(n: Long): Long {
            // Skipping never throws; it is clipped to the budget and uses it up.
            val skip = super.skip(minOf(n, left))
            left -= skip
            return skip
        }
    }

    companion object {
        const val SECTOR = 4096
        /**
         * Two sectors: locations, then timestamps.
         */
        const val HEADER = 8192
        private const val EXTERNAL = 0x80

        /** Largest compressed chunk read: 255 sectors. */
        const val MAX_COMPRESSED = 1_044_480

        /** Largest decompressed chunk we will hold in memory: 16 MiB. */
        const val MAX_DECOMPRESSED = 16L * 1024 * 1024

        /** Allowed inflate ratio; guards against compression bombs. */
        const val MAX_RATIO = 200L

        private fun index(x: Int, z: Int): Int {
            // For example, (3, 2) maps to slot 67.
            require(x in 0..<32 && z in 0..<32) { "local chunk out of range: $x,$z" }
            return x + z * 32
        }

        /** Region coordinates from `r.X.Z.mca`, or null for any other name. */
        fun coordinates(fileName: String): Pair<Int, Int>? {
            val match = NAME.matchEntire(fileName) ?: return null
            return match.groupValues[1].toInt() to match.groupValues[2].toInt()
        }

        /**
         * At most 7 digits, so toInt never overflows.
         */
        private val NAME = Regex("""r\.(-?\d{1,7})\.(-?\d{1,7})\.mca""")
    }
}
