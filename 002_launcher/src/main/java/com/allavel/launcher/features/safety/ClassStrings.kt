package com.allavel.launcher.features.safety

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import kotlin.text.Charsets

/**
 * Minimal class-file constant-pool reader. Returns every CONSTANT_Utf8 entry,
 * or null when the bytes are not a class file or the pool can't be parsed.
 * Grammar per JVMS §4.4.
 */
internal object ClassStrings {
    fun read(bytes: ByteArray): List<String>? = try {
        val input = DataInputStream(ByteArrayInputStream(bytes))
        // A magic number mismatch means the input is not a class file.
        if (input.readInt() != 0xcafebabe.toInt()) null else {
            input.readUnsignedShort() // minor_version
            input.readUnsignedShort() // major_version
            val constantPoolCount = input.readUnsignedShort()
            // Capacity is only a presizing guess: a count of 100 reserves 50.
            val strings = ArrayList<String>(constantPoolCount / 2)
            var i = 1
            while (i < constantPoolCount) { // §4.4: constant_pool_count is count+1, entries 1..count-1
                // Each tag decides how many bytes follow; misreading one desynchronizes every
                // later entry.
                when (input.readUnsignedByte()) {
                    1 -> {
                        val length = input.readUnsignedShort()
                        val raw = ByteArray(length)
                        input.readFully(raw)
                        strings += String(raw, Charsets.UTF_8)
                    }
                    7, 8, 16, 19, 20 -> input.skipNBytes(2) // class, string, method_type, module, package
                    15 -> input.skipNBytes(3) // method_handle: u1 kind + u2 index
                    3, 4 -> input.skipNBytes(4) // integer, float
                    9, 10, 11, 12, 17, 18 -> input.skipNBytes(4) // field/method/interface/name_and_type/indy/dynamic
                    // This increment plus the shared one below skips the unused second slot;
                    // otherwise the following tag would be misread.
                    5, 6 -> { input.skipNBytes(8); i++ } // long, double take two pool slots (§4.4.5)
                    else -> return null // unknown tag: can't safely skip the rest
                }
                i++
            }
            strings
        }
    } catch (e: Throwable) { null } // truncated/corrupt pool
}
