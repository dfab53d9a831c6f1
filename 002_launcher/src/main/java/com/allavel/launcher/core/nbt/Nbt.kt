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

object Nbt {
    private const val END = 0
    const val MAX_DEPTH = 64
    const val MAX_ARRAY = 4_000_000
    const val MAX_DECOMPRESSED = 32L * 1024L * 1024L

    fun readRoot(input: DataInput): Pair<String, NbtCompound> {
        val type = input.readUnsignedByte()
        if (type != 10) throw IOException("NBT root must be a compound (type 10), found type $type")
        val name = input.readUTF()
        return name to (readPayload(input, 10, 0) as NbtCompound)
    }

    /** Reads a gzip-compressed NBT file, refusing more than [MAX_DECOMPRESSED] decompressed bytes. */
    fun readGzip(file: Path): NbtCompound =
        Files.newInputStream(file).use { raw ->
            GZIPInputStream(raw.buffered()).use { gzip ->
                try {
                    // The limit counts decompressed bytes, not file size, so a small file that
                    // inflates past 32 MiB is refused instead of being read into memory.
                    readRoot(DataInputStream(BoundedInputStream(
                        gzip, MAX_DECOMPRESSED
                    ) { throw IOException("NBT data is larger than $MAX_DECOMPRESSED bytes") })).second
                } catch (e: EOFException) {
                    // A stream that ends mid-tag surfaces as EOFException; it is rethrown naming
                    // the file so callers see which file was cut short.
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
        // The root compound is depth 0, so tags nested up to 64 levels below it are accepted.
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
            9 -> {
                val elementType = input.readUnsignedByte()
                val size = length(input)
                // An END-typed list is accepted only when empty, since END has no payload to read.
                if (elementType == END && size > 0) throw IOException("NBT list of END tags with $size items")
                // Capacity is capped at 1024 so a large claimed size allocates nothing up front; a
                // truncated list fails on EOF before growing far.
                NbtList(elementType, ArrayList<NbtTag>(minOf(size, 1024)).also {
                    repeat(size) { _ -> it.add(readPayload(input, elementType, depth + 1)) }
                })
            }
            10 -> {
                val entries = LinkedHashMap<String, NbtTag>()
                while (true) {
                    val childType = input.readUnsignedByte()
                    if (childType == END) break
                    // A repeated key overwrites the earlier value but keeps the key's first
                    // position.
                    entries[input.readUTF()] = readPayload(input, childType, depth + 1)
                }
                NbtCompound(entries)
            }
            11 -> {
                // The byte count is computed as Long; at most 4,000,000 × 4 = 16,000,000 bytes
                // (32,000,000 for longs), within readBytes' limit.
                val n = length(input); val b = readBytes(input, n * 4L)
                NbtIntArray(IntArray(n) { ByteBuffer.wrap(b, it * 4, 4).int })
            }
            12 -> {
                val n = length(input); val b = readBytes(input, n * 8L)
                NbtLongArray(LongArray(n) { ByteBuffer.wrap(b, it * 8, 8).long })
            }
            else -> throw IOException("Unknown NBT tag type $type")
        }
    }

    private fun readBytes(input: DataInput, count: Long): ByteArray {
        if (count > Int.MAX_VALUE - 8) throw IOException("NBT array too large")
        // Bytes are read in 64 KiB chunks, so memory grows only as data actually arrives rather
        // than by the claimed count.
        val out = ByteArrayOutputStream(minOf(count, 64 * 1024L).toInt())
        val chunk = ByteArray(64 * 1024); var left = count
        while (left > 0) { val n = minOf(left, chunk.size.toLong()).toInt(); input.readFully(chunk, 0, n); out.write(chunk, 0, n); left -= n }
        return out.toByteArray()
    }

    private fun length(input: DataInput): Int {
        val n = input.readInt()
        // Negative lengths are rejected here, so later size arithmetic never goes below zero.
        if (n !in 0..MAX_ARRAY) throw IOException("Invalid NBT length $n")
        return n
    }

    private fun writePayload(output: DataOutput, tag: NbtTag) {
        when (tag) {
            is NbtByte -> output.writeByte(tag.value.toInt())
            is NbtShort -> output.writeShort(tag.value.toInt())
            is NbtInt -> output.writeInt(tag.value)
            is NbtLong -> output.writeLong(tag.value)
            is NbtFloat -> output.writeFloat(tag.value)
            is NbtDouble -> output.writeDouble(tag.value)
            is NbtByteArray -> { output.writeInt(tag.value.size); output.write(tag.value) }
            is NbtString -> output.writeUTF(tag.value)
            is NbtList -> {
                // An empty list has no item to take a type from, so its stored element type is
                // written.
                output.writeByte(if (tag.items.isEmpty()) tag.elementType else tag.items.first().typeId)
                output.writeInt(tag.items.size)
                tag.items.forEach { writePayload(output, it) }
            }
            is NbtCompound -> {
                tag.entries.forEach { (key, child) ->
                    output.writeByte(child.typeId); output.writeUTF(key); writePayload(output, child)
                }
                // The trailing END byte is what ends the read loop in readPayload.
                output.writeByte(END)
            }
            is NbtIntArray -> { output.writeInt(tag.value.size); tag.value.forEach { output.writeInt(it) } }
            is NbtLongArray -> { output.writeInt(tag.value.size); tag.value.forEach { output.writeLong(it) } }
        }
    }
}
