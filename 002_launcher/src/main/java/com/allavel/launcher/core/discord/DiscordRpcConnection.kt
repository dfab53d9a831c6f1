package com.allavel.launcher.core.discord

import com.allavel.launcher.core.platform.OsFamily
import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * One connection to Discord's local IPC socket, speaking enough of the protocol
 * to show a Rich Presence activity and clear it again.
 *
 * Deliberately small: a handshake, SET_ACTIVITY, and a read loop that answers
 * PING with PONG. We are not subscribing to events or asking it to do anything
 * for us beyond displaying what we hand it.
 */
internal class DiscordRpcConnection(
    private val transport: DiscordTransport,
    private val replyTimeoutMs: Long = 3_000,
) : Closeable {

    private val json = Json { ignoreUnknownKeys = true }

    /** Opens the handshake. Throws [DiscordRpcException] if Discord refuses. */
    fun handshake(clientId: String) {
        // Opcode 0: HANDSHAKE.
        transport.write(DiscordFrames.encode(0, DiscordFrames.handshake(clientId)))
        // Null means only PINGs, or nothing at all, arrived within replyTimeoutMs.
        val reply = awaitFrame() ?: throw DiscordRpcException("No reply to the Discord handshake")
        val root = parse(reply.json)
        // Opcode 2: CLOSE.
        if (reply.opcode == 2) {
            // Falls back to the raw payload when the CLOSE body is not a JSON object or has no
            // message.
            val message = root?.get("message")?.jsonPrimitive?.contentOrNull ?: reply.json
            throw DiscordRpcException("Discord closed the connection: $message")
        }
        // A successful handshake answers with the READY event. Anything else is a
        // protocol surprise we would rather hear about than paper over.
        if (root?.get("evt")?.jsonPrimitive?.contentOrNull != "READY") {
            // Truncated to 200 characters so a large reply cannot flood the exception message.
            throw DiscordRpcException("Unexpected handshake reply: ${reply.json.take(200)}")
        }
    }

    /**
     * Shows [activity] for this process, or clears it when [activity] is `null`.
     *
     * Waits for Discord's acknowledgement: a SET_ACTIVITY it rejects still gets a
     * reply (an ERROR event carrying our nonce), which is reported as a failure.
     */
    fun setActivity(pid: Long, activity: JsonObject?) {
        // A fresh random nonce lets the loop below pick out Discord's reply to this request from
        // other frames.
        val nonce = UUID.randomUUID().toString()
        // Opcode 1: FRAME.
        transport.write(DiscordFrames.encode(1, DiscordFrames.setActivity(pid, activity, nonce)))

        // One deadline for the whole loop, so skipping unrelated frames never stretches the wait
        // past replyTimeoutMs.
        val deadline = System.currentTimeMillis() + replyTimeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Null here means the time ran out, which returns quietly.
            val reply = awaitFrame(remainingMs = deadline - System.currentTimeMillis()) ?: return
            if (reply.opcode == 2) {
                throw DiscordRpcException("Discord closed the connection: ${reply.json.take(200)}")
            }
            // Frames that are not JSON objects are skipped rather than treated as errors.
            val root = parse(reply.json) ?: continue
            // Replies carrying another nonce, or none, belong to something else and are ignored.
            if (root["nonce"]?.jsonPrimitive?.contentOrNull != nonce) continue

            if (root["evt"]?.jsonPrimitive?.contentOrNull == "ERROR") {
                throw DiscordRpcException("SET_ACTIVITY refused: ${root["data"] ?: reply.json.take(200)}")
            }
            return
        }
        // No acknowledgement before the deadline is not treated as a failure.
    }

    /**
     * Reads the next frame other than PING, or returns `null` once [remainingMs]
     * runs out.
     */
    private fun awaitFrame(remainingMs: Long = replyTimeoutMs): DiscordFrames.Frame? {
        val deadline = System.currentTimeMillis() + remainingMs
        while (System.currentTimeMillis() < deadline) {
            // Wait until at least a full 8-byte frame header is available.
            if (transport.available() < 8) {
                // Polls every 10 ms, so the deadline can be overshot by about that much.
                Thread.sleep(10)
                continue
            }
            // Once a header is visible, decoding reads the whole frame; this can block beyond the
            // deadline while the body arrives.
            val frame = DiscordFrames.decode(transport::readFully)
            when (frame.opcode) {
                3 -> {
                    // PING: answer with a PONG (opcode 4) echoing the payload.
                    transport.write(DiscordFrames.encode(4, frame.json))
                }
                // Any other frame goes back to the caller.
                else -> return frame
            }
        }
        return null
    }

    /**
     * Yields null for malformed JSON and for valid JSON that is not an object, such as an array.
     */
    private fun parse(text: String): JsonObject? = runCatching {
        json.parseToJsonElement(text) as? JsonObject
    }.getOrNull()

    override fun close() {
        // Best-effort CLOSE frame, then close the transport; failures are ignored.
        runCatching { transport.write(DiscordFrames.encode(2, "{}")) }
        runCatching { transport.close() }
    }

    companion object {
        /**
         * Tries each endpoint Discord might be listening on, in the order
         * [DiscordFrames] lists them, and returns the first that accepts a
         * connection. `null` means no Discord client could be reached.
         */
        fun open(os: OsFamily): DiscordRpcConnection? {
            for (endpoint in DiscordFrames.endpoints(os)) {
                // A failure to open an endpoint, not only a missing socket file, moves on to the
                // next one.
                val transport = runCatching {
                    if (os == OsFamily.WINDOWS) {
                        PipeTransport(endpoint)
                    } else {
                        val path = Paths.get(endpoint)
                        // Skip endpoints whose socket file does not exist.
                        if (Files.exists(path)) SocketTransport(path) else null
                    }
                }.getOrNull() ?: continue
                // No handshake has been sent yet; callers must call handshake before setActivity.
                return DiscordRpcConnection(transport)
            }
            return null
        }
    }
}
