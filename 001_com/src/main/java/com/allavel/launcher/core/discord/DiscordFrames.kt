package com.allavel.launcher.core.discord

import com.allavel.launcher.core.platform.OsFamily
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Paths
import java.util.UUID

/**
 * Pure (de)serialization of Discord's desktop IPC wire format — no sockets, no OS calls. Every
 * frame is
 *
 * ```
 *  0       4 bytes   opcode   (little-endian)
 *  4       4 bytes   length   (little-endian, payload size in bytes)
 *  8    length bytes UTF-8 JSON payload
 * ```
 */
internal object DiscordFrames {
    const val OP_HANDSHAKE = 0
    const val OP_FRAME = 1
    const val OP_CLOSE = 2
    const val OP_PING = 3
    const val OP_PONG = 4

    /** The largest JSON payload [decode] accepts. */
    const val MAX_PAYLOAD = 64 * 1024

    /** Encode an 8-byte-headered frame. */
    fun encode(opcode: Int, json: String): ByteArray {
        val payload = json.encodeToByteArray()
        // Capacity counts UTF-8 bytes, not characters. "{}" makes a 10-byte frame: the opcode, the
        // length 2, then the two payload bytes.
        val frame = ByteBuffer.allocate(8 + payload.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(opcode)
            .putInt(payload.size)
            .put(payload)
        return frame.array()
    }

    /**
     * Decode one frame by reading exactly its 8-byte header then its `length` payload bytes using
     * [readFully]. The reader must block until it has filled the requested buffer (as a
     * `DataInputStream` or pipe stream does). Payloads over [MAX_PAYLOAD] are rejected rather than
     * allocated.
     */
    fun decode(readFully: (ByteArray) -> Unit): Frame {
        val header = ByteArray(8)
        // The length field sets how many payload bytes follow, so a partial read here would
        // misalign every later frame on the stream.
        readFully(header)
        val header2 = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val opcode = header2.int
        val length = header2.int
        // This also rejects negative lengths, which a header with the top bit set decodes to,
        // before anything is allocated.
        if (length !in 0..MAX_PAYLOAD) throw IOException("Discord IPC frame too large: $length")
        val payload = ByteArray(length)
        readFully(payload)
        // The opcode is returned as read and is not checked against the OP_ constants.
        return Frame(opcode, payload.decodeToString())
    }

    /** The handshake JSON: `{"v":1,"client_id":"..."}`. */
    fun handshake(clientId: String): String = buildJsonObject {
        put("v", 1)
        put("client_id", clientId)
    }.toString()

    /**
     * A `SET_ACTIVITY` command. A null [activity] is sent as JSON null. The nonce defaults to a
     * fresh UUID.
     */
    fun setActivity(pid: Long, activity: JsonObject?, nonce: String = UUID.randomUUID().toString()): String =
        buildJsonObject {
            put("cmd", "SET_ACTIVITY")
            put(
                "args",
                buildJsonObject {
                    put("pid", pid)
                    // JsonNull keeps the "activity" key in the command with a null value instead
                    // of leaving it out.
                    put("activity", activity ?: JsonNull)
                },
            )
            put("nonce", nonce)
        }.toString()

    data class Frame(val opcode: Int, val json: String)

    /**
     * The ordered list of IPC endpoints to try.
     *
     * Windows uses the named pipe `\\.\pipe\discord-ipc-N`. Everywhere else it is a Unix socket
     * `discord-ipc-N` under the first non-blank of `$XDG_RUNTIME_DIR`, `$TMPDIR`, `$TMP`, `$TEMP`,
     * falling back to `/tmp`, for all ten candidates `N = 0..9`.
     */
    fun endpoints(os: OsFamily, env: (String) -> String? = System::getenv): List<String> = when (os) {
        // The escapes produce \\.\pipe\discord-ipc-0 for index 0.
        OsFamily.WINDOWS -> (0..9).map { index -> "\\\\.\\pipe\\discord-ipc-$index" }

        else -> {
            // Blank values are skipped, so an empty XDG_RUNTIME_DIR falls through to TMPDIR and
            // then the rest.
            val base = listOf("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP")
                .firstNotNullOfOrNull { key -> env(key)?.takeIf { it.isNotBlank() } }
                ?: "/tmp"
            (0..9).map { index -> Paths.get(base, "discord-ipc-$index").toString() }
        }
    }
}
