package com.allavel.launcher.features.servers.protocol

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Minecraft's variable-length integer encoding: 7 bits per byte, least significant group first,
 * with the high bit set on every byte except the last. At most 5 bytes (32 bits).
 */
object VarInt {

    fun size(value: Int): Int {
        var remaining = value
        var count = 1
        // ushr lets negative values reach zero: -1 needs 5 bytes and 300 needs 2.
        while (remaining and 0x7F.inv() != 0) {
            remaining = remaining ushr 7
            count++
        }
        return count
    }

    fun write(out: OutputStream, value: Int) {
        var remaining = value
        while (true) {
            // Example: 300 is written as 0xAC then 0x02.
            if (remaining and 0x7F.inv() == 0) {
                out.write(remaining)
                return
            }
            out.write((remaining and 0x7F) or 0x80)
            remaining = remaining ushr 7
        }
    }

    fun encode(value: Int): ByteArray = ByteArrayOutputStream(5).also { write(it, value) }.toByteArray()

    /**
     * Reads one VarInt. Throws [IOException] if the stream yields 5 continuation bytes (a
     * malformed or hostile response) and [EOFException] if it ends mid-integer.
     */
    fun read(input: InputStream): Int {
        var result = 0
        var shift = 0
        while (true) {
            val byte = input.read()
            if (byte < 0) throw EOFException("Stream ended inside a VarInt")
            // On the fifth byte (shift 28), only its low 4 bits fit in the Int.
            result = result or ((byte and 0x7F) shl shift)
            if (byte and 0x80 == 0) return result
            shift += 7
            // A shift of 35 means the fifth byte still had its continuation bit set.
            if (shift >= 35) throw IOException("VarInt is longer than 5 bytes")
        }
    }
}
