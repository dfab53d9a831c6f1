/*
 * Decodes and encodes NBT trees through big-endian DataInput and DataOutput. readGzip wraps a file
 * in gzip and a byte-capped stream, then readRoot checks the root type byte and reads its name.
 * From there readPayload recurses by tag type, using length to guard counts and readBytes to fill
 * arrays chunk by chunk. writeRoot and writePayload mirror the same layout on output. Nesting
 * depth, element counts and total decompressed bytes are each capped, so oversized or malformed
 * input fails with IOException.
 */
package com.allavel.launcher.core.nbt

import com.allavel.launcher.core.storage.BoundedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream

// Minimal NBT codec.
//
// Java Edition level.dat and playerdata/*.dat are ROOT COMPOUNDS, not named
// tags: the root entry is a type byte followed by a UTF name, exactly like a
// TAG_Compound child entry — never the bare type byte alone. Java is
// big-endian throughout.
object Nbt {
    /**
     * Cap handed to BoundedInputStream in readGzip: 32 MiB, which is 33,554,432 decompressed
     * bytes.
     */
    const val MAX_DECOMPRESSED = 32L * 1024 * 1024
    const val MAX_DEPTH = 64
    /**
     * Enforced by length for list sizes and for byte, int and long array counts; an int array at
     * the cap needs 16,000,000 bytes.
     */
    const val MAX_ARRAY = 4_000_000 // elements per array/list

    private const val END = 0

    /** Reads a root compound, returning (root name, compound). */
    fun readRoot(input: DataInput): Pair<String, NbtCompound> {
        val type = input.readUnsignedByte()
        // Type 10 is TAG_Compound; any other root byte is rejected before a name is read.
        if (type != 10) throw IOException("NBT root must be a compound (type 10), found type $type")
        val name = input.readUTF()
        // The root starts at depth 0, so its direct children are read at depth 1.
        return name to (readPayload(input, type, 0) as NbtCompound)
    }

    /** Reads a gzip-compressed root compound from [file], decompression-bounded. */
    fun readGzip(file: Path): NbtCompound = Files.newInputStream(file).use { raw ->
        GZIPInputStream(raw.buffered()).use { gz ->
            try {
                // Only the compound is returned; the root name is discarded.
                readRoot(DataInputStream(BoundedInputStream(gz, MAX_DECOMPRESSED, overflow = { throw IOException("Decompressed NBT exceeds $MAX_DECOMPRESSED bytes") }))).second
            } catch (e: EOFException) {
                // A truncated gzip surfaces as a plain EOFException; report it with the file name.
                throw IOException("${file.fileName} is truncated", e)
            }
        }
    }

    fun writeRoot(output: DataOutput, name: String, root: NbtCompound) {
        output.writeByte(10)
        output.writeUTF(name)
        writePayload(output, root)
    }

    private fun readPayload(input: DataInput, type: Int, depth: Int): NbtTag {
        // Depth grows by one per list or compound level, so depths 0 through 64 are accepted and a
        // 65th nested level throws.
        if (depth > MAX_DEPTH) throw IOException("NBT nesting deeper than $MAX_DEPTH")
        return when (type) {
            1 -> NbtByte(input.readByte())
            2 -> NbtShort(input.readShort())
            3 -> NbtInt(input.readInt())
            4 -> NbtLong(input.readLong())
            5 -> NbtFloat(input.readFloat())
            6 -> NbtDouble(input.readDouble())
            7 -> NbtByteArray(readBytes(input, length(input).toLong()))
            8 -> NbtString(input.readUTF())
            9 -> { // list
                val elementType = input.readUnsignedByte()
                val size = length(input)
                // A list whose element type is END is only valid when empty, which is how empty
                // lists are typically stored.
                if (elementType == END && size > 0) throw IOException("NBT list of END tags with $size items")
                // Initial capacity is capped at 1024 so a large declared size does not preallocate
                // before the items actually arrive.
                val items = buildList(minOf(size, 1024)) { repeat(size) { add(readPayload(input, elementType, depth + 1)) } }
                NbtList(elementType, items)
            }
            10 -> { // compound
                val map = LinkedHashMap<String, NbtTag>()
                while (true) {
                    val childType = input.readUnsignedByte()
                    if (childType == END) break
                    val key = input.readUTF()
                    // A duplicate key replaces the earlier value but keeps the key's first
                    // insertion position in the LinkedHashMap.
                    map[key] = readPayload(input, childType, depth + 1)
                }
                NbtCompound(map)
            }
            11 -> { // int array
                val n = length(input)
                // The product is taken as Long so n times 4 cannot overflow Int; at MAX_ARRAY it
                // is 16,000,000 bytes.
                val bytes = readBytes(input, n * 4L)
                // ByteBuffer defaults to big-endian, which matches the format.
                NbtIntArray(IntArray(n) { ByteBuffer.wrap(bytes, it * 4, 4).int })
            }
            12 -> { // long array
                val n = length(input)
                val bytes = readBytes(input, n * 8L)
                NbtLongArray(LongArray(n) { ByteBuffer.wrap(bytes, it * 8, 8).long })
            }
            else -> throw IOException("Unknown NBT tag type $type")
        }
    }

    private fun readBytes(input: DataInput, count: Long): ByteArray {
        // Rejects counts too large for a single byte array.
        if (count > Int.MAX_VALUE - 8) throw IOException("NBT array too large")
        val out = ByteArrayOutputStream(minOf(count, 1L shl 16).toInt())
        val chunk = ByteArray(1 shl 16)
        var left = count
        while (left > 0) {
            val n = minOf(left, chunk.size.toLong()).toInt()
            input.readFully(chunk, 0, n) // reads in chunks — cannot over-allocate from a lying length
            out.write(chunk, 0, n)
            left -= n
        }
        return out.toByteArray()
    }

    private fun length(input: DataInput): Int {
        val n = input.readInt()
        // Negative lengths are rejected as well as counts above MAX_ARRAY.
        if (n < 0 || n > MAX_ARRAY) throw IOException("Invalid NBT length $n")
        return n
    }

    private fun writePayload(output: DataOutput, tag: NbtTag) {
        // For a non-empty list, the element type written comes from the first item's typeId rather
        // than the stored elementType. Each compound child is written as type, name and payload,
        // followed by a closing END byte. No depth or size limits are applied on the write side.
        when (tag) {
            is NbtByte -> output.writeByte(tag.value.toInt())
            is NbtShort -> output.writeShort(tag.value.toInt())
            is NbtInt -> output.writeInt(tag.value)
            is NbtLong -> output.writeLong(tag.value)
            is NbtFloat -> output.writeFloat(tag.value)
            is NbtDouble -> output.writeDouble(tag.value)
            is NbtByteArray -> { output.writeInt(tag.value.size); output.write(tag.value) }
            is NbtString -> output.writeUTF(tag.value)
            is NbtList -> { output.writeByte(if (tag.items.isEmpty()) tag.elementType else tag.items.first().typeId); output.writeInt(tag.items.size); tag.items.forEach { writePayload(output, it) } }
            is NbtCompound -> { tag.entries.forEach { (k, v) -> output.writeByte(v.typeId); output.writeUTF(k); writePayload(output, v) }; output.writeByte(END) }
            is NbtIntArray -> { output.writeInt(tag.value.size); tag.value.forEach { output.writeInt(it) } }
            is NbtLongArray -> { output.writeInt(tag.value.size); tag.value.forEach { output.writeLong(it) } }
        }
    }
}
