package com.allavel.launcher.game.world.map

import com.allavel.launcher.core.nbt.Nbt
import com.allavel.launcher.core.nbt.NbtCompound
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInput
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
import kotlin.math.min

/**
 * Reads one `r.x.z.mca` Anvil region file.
 *
 * The file is opened **once** and kept open; each chunk costs one
 * positioned read. A read past the end of the file throws [ChunkSkipped].
 *
 * Format: an 8 KiB header of 1024 location ints (`3-byte big-endian` sector
 * offset, 1-byte sector count, interleaved x + 32·z) and 1024 timestamps,
 * then 4 KiB sectors. A chunk is a 5-byte header (length, compression type)
 * and `length − 1` compressed bytes inside its sectors.
 */
class RegionReader(private val file: Path) : Closeable {

    private val channel = FileChannel.open(file, StandardOpenOption.READ)
    private val fileSize = channel.size()

    /** Sector offset in the high 24 bits, sector count in the low 8; 0 = absent. */
    private val locations = IntArray(1024)

    init {
        try {
            if (fileSize < HEADER) {
                throw IOException("${file.fileName} is not a region file ($fileSize bytes)")
            }
            // Only the location table is read; the timestamp table after it is unused.
            val header = ByteBuffer.allocate(SECTOR)
            readFully(header, 0)
            header.flip()
            repeat(1024) { i -> locations[i] = header.int }
        } catch (t: Throwable) {
            channel.close()
            throw t
        }
    }

    /** Whether the slot holds a chunk at all. */
    fun has(localX: Int, localZ: Int): Boolean = locations[index(localX, localZ)] != 0

    /**
     * The chunk at a slot, decompressed and streamed into an NBT reader.
     *
     * Returns null for an empty slot. Throws [ChunkSkipped] for a chunk
     * that cannot be read.
     */
    fun chunk(localX: Int, localZ: Int): NbtCompound? {
        val location = locations[index(localX, localZ)]
        if (location == 0) return null

        // The 24-bit sector index is widened to Long before multiplying so large indexes don't
        // overflow Int; ushr keeps a set top bit from turning negative. For example, location
        // 0x00000201 gives offset 2·4096 = 8192 and 1 sector.
        val offset = (location ushr 8).toLong() * SECTOR
        val sectors = location and 0xFF
        if (offset < HEADER || sectors == 0 || offset + 5 > fileSize) {
            throw ChunkSkipped("bad location")
        }

        val head = ByteBuffer.allocate(5)
        readFully(head, offset)
        head.flip()
        val length = head.int
        val type = head.get().toInt() and 0xFF
        // The length counts the type byte plus the payload, so the 4-byte length field plus length
        // must fit in the reserved sectors and end inside the file.
        if (length < 1 || length > MAX_COMPRESSED ||
            length + 4L > sectors.toLong() * SECTOR || offset + 4 + length > fileSize
        ) {
            throw ChunkSkipped("bad length $length")
        }
        val external = type and EXTERNAL != 0
        if (external) {
            // Chunks kept in a separate file are not read.
            throw ChunkSkipped("stored outside the region file")
        }

        // The type byte is already consumed, which leaves length − 1 payload bytes.
        val data = ByteBuffer.allocate(length - 1)
        readFully(data, offset + 5)
        data.array().inputStream().let { raw ->
            // Caps the decompressed size relative to the compressed size.
            val cap = min(MAX_DECOMPRESSED, data.capacity() * MAX_RATIO + 65536)
            val decompressed = Limited(
                when (type) {
                    1 -> GZIPInputStream(raw)
                    2 -> InflaterInputStream(raw)
                    3 -> raw
                    4 -> throw ChunkSkipped("LZ4 compression is not supported")
                    else -> throw ChunkSkipped("unknown compression $type")
                },
                cap,
            )
            return try {
                DataInputStream(BufferedInputStream(decompressed, 32 * 1024)).use { input ->
                    Nbt.readRoot(input).second as NbtCompound
                }
            } catch (e: ChunkSkipped) {
                // ChunkSkipped from Limited keeps its own message instead of falling into the
                // catches below.
                throw e
            } catch (e: EOFException) {
                // EOFException is caught before IOException because it is a subclass.
                throw ChunkSkipped("truncated chunk")
            } catch (e: IOException) {
                throw ChunkSkipped(e.message ?: "unreadable chunk")
            }
        }
    }

    /** Fills the buffer from the given position; reaching the end of the file skips the chunk. */
    private fun readFully(buffer: ByteBuffer, position: Long) {
        var pos = position
        while (buffer.hasRemaining()) {
            val n = channel.read(buffer, pos)
            if (n < 0) throw ChunkSkipped("unexpected end of file")
            pos += n
        }
    }

    override fun close() = channel.close()

    /** Stops a stream from decompressing without bound. */
    private class Limited(input: InputStream, private var left: Long) : FilterInputStream(input) {

        private fun over(): Nothing = throw ChunkSkipped("chunk data too large after decompression")

        override fun read(): Int {
            if (left <= 0L) over()
            val b = super.read()
            if (b >= 0) left--
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (left <= 0L) over()
            // Asks the inner stream for no more than the remaining budget, so one call can't
            // overshoot it.
            val n = super.read(b, off, min(len.toLong(), left).toInt())
            if (n > 0) left -= n
            return n
        }

        // Skipped bytes count against the budget as well.
        override fun skip(n: Long): Long = super.skip(min(n, left)).also { left -= it }
    }

    companion object {
        const val SECTOR = 4096
        const val HEADER = SECTOR * 2

        /** High bit of the compression type: the chunk is stored outside the region file. */
        private const val EXTERNAL = 0x80

        /** 255 sectors. */
        const val MAX_COMPRESSED = 255 * SECTOR

        const val MAX_DECOMPRESSED = 16L * 1024 * 1024

        const val MAX_RATIO = 200L

        /**
         * Seven digits at most, so toInt never overflows. For example, "r.-1.2.mca" gives (-1, 2).
         */
        private val NAME = Regex("""r\.(-?\d{1,7})\.(-?\d{1,7})\.mca""")

        fun coordinates(fileName: String): Pair<Int, Int>? {
            val m = NAME.matchEntire(fileName) ?: return null
            return m.groupValues[1].toInt() to m.groupValues[2].toInt()
        }

        private fun index(x: Int, z: Int): Int {
            require(x in 0..31 && z in 0..31) { "local chunk out of range: $x,$z" }
            // For example, (3, 2) maps to slot 67.
            return x + z * 32
        }
    }
}
