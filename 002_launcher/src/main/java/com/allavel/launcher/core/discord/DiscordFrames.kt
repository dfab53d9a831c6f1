package com.allavel.launcher.core.discord

import com.allavel.launcher.core.platform.OsFamily
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Paths
import java.util.UUID

/**
 * The Discord local RPC framing.
 *
 * A frame is an 8-byte header — little-endian opcode then payload length —
 * followed by the UTF-8 payload. This is plain I/O, kept pure so it tests
 * without a pipe.
 */
object DiscordFrames {

    /**
     * These are the numbers written into the header, so changing one breaks every exchange with
     * Discord.
     */
    const val OP_HANDSHAKE: Int = 0
    const val OP_FRAME: Int = 1
    const val OP_CLOSE: Int = 2
    const val OP_PING: Int = 3
    const val OP_PONG: Int = 4

    /**
     * Upper bound on an accepted payload, so a corrupt 32-bit length cannot
     * make us allocate an arbitrary buffer.
     */
    const val MAX_PAYLOAD: Int = 64 * 1024

    /** A decoded frame. */
    data class Frame(val opcode: Int, val json: String)

    /**
     * Encodes one frame. The length is measured in bytes, not chars — an
     * activity can carry any Unicode — so it is taken from the UTF-8 length.
     */
    fun encode(opcode: Int, json: String): ByteArray {
        /**
         * "é" is one char but two bytes, so a char count would understate the length.
         */
        val payload = json.encodeToByteArray()
        /**
         * A 20-byte payload gives a 28-byte frame: bytes 0–3 hold the opcode and 4–7 the length.
         */
        return ByteBuffer.allocate(8 + payload.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(opcode)
            .putInt(payload.size)
            .put(payload)
            .array()
    }

    /**
     * Reads exactly one frame. [readFully] fills the given buffer completely or
     * throws. Rejects a negative or oversized length before allocating.
     */
    fun decode(readFully: (ByteArray) -> Unit): Frame {
        val header = ByteArray(8)
        readFully(header)
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        // Read in the same order [encode] writes: opcode, then length.
        val opcode = buffer.int
        val length = buffer.int
        // A length with its high bit set reads as negative here. Zero is accepted and yields an
        // empty payload.
        if (length !in 0..MAX_PAYLOAD) throw IOException("Discord IPC frame too large: $length")
        val payload = ByteArray(length)
        readFully(payload)
        return Frame(opcode, payload.decodeToString())
    }

    /**
     * The IPC endpoints to probe, in order.
     *
     * Outside Windows the sockets are `discord-ipc-0..9` under the runtime
     * directory, falling back through `TMPDIR`/`TMP`/`TEMP` and then `/tmp`;
     * on Windows they are named pipes. Taking the environment as a parameter
     * keeps this pure and testable.
     */
    fun endpoints(os: OsFamily, env: (String) -> String? = System::getenv): List<String> =
        if (os == OsFamily.WINDOWS) {
            (0..9).map { "\\\\.\\pipe\\discord-ipc-$it" }
        } else {
            // The first set, non-blank variable wins, so an empty TMPDIR falls through to TMP.
            val base = listOf("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP")
                .firstNotNullOfOrNull { key -> env(key)?.takeIf { it.isNotBlank() } } ?: "/tmp"
            (0..9).map { Paths.get(base, "discord-ipc-$it").toString() }
        }

    /** The HANDSHAKE payload identifying the application. */
    fun handshake(clientId: String): String =
        buildJsonObject {
            put("v", 1)
            put("client_id", clientId)
        }.toString()

    /**
     * A SET_ACTIVITY request. A null activity clears presence. The `nonce`
     * lets the reply be matched to this request.
     */
    fun setActivity(pid: Long, activity: JsonObject?, nonce: String = UUID.randomUUID().toString()): String =
        buildJsonObject {
            put("cmd", "SET_ACTIVITY")
            putJsonObject("args") {
                put("pid", pid)
                // The key is written as an explicit null rather than left out, and that null is
                // what clears presence.
                put("activity", activity ?: JsonNull)
            }
            // By default each call gets a fresh random UUID, so no two requests share a nonce.
            put("nonce", nonce)
        }.toString()
}
