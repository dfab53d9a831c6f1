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
 * One connection to the Discord client's local RPC socket: open a platform
 * transport, perform the handshake, set/clear the Rich Presence activity, and
 * close. It is deliberately dumb — no debouncing, no queueing, and it never
 * reconnects on its own.
 *
 * Every read goes through [awaitFrame]'s deadline loop, so waiting for a reply
 * is bounded by a timeout.
 */
class DiscordRpcConnection(
    private val transport: DiscordTransport,
    private val replyTimeoutMs: Long = 3000L,
) : Closeable {
    private val json = Json { ignoreUnknownKeys = true }

    /** Sends the handshake and expects a `READY` event. Throws if Discord closes or rejects the handshake. */
    fun handshake(clientId: String) {
        // Opcode 0: handshake.
        transport.write(DiscordFrames.encode(0, DiscordFrames.handshake(clientId)))
        val reply = awaitFrame() ?: throw DiscordRpcException("No reply to the Discord handshake")
        val obj = parse(reply.json)
        // Opcode 2: close.
        if (reply.opcode == 2) {
            // Prefer Discord's own "message" field, and fall back to the raw reply text when the
            // body is not a JSON object or has no message.
            val message = obj?.get("message")?.jsonPrimitive?.contentOrNull ?: reply.json
            throw DiscordRpcException("Discord closed the connection: $message")
        }
        val evt = obj?.get("evt")?.jsonPrimitive?.contentOrNull
        if (evt != "READY") {
            // Reply text is cut to 200 characters so the exception message stays short.
            throw DiscordRpcException("Unexpected handshake reply: ${reply.json.take(200)}")
        }
    }

    /**
     * Sends `SET_ACTIVITY` with a fresh nonce, then waits briefly for the
     * matching reply so a malformed-activity rejection is caught on this run.
     * A `null` [activity] clears presence. A timeout before any nonce-matched
     * reply is silently ignored and leaves the connection open.
     */
    fun setActivity(pid: Long, activity: JsonObject?) {
        val nonce = UUID.randomUUID().toString()
        // Opcode 1: regular frame.
        transport.write(
            DiscordFrames.encode(1, DiscordFrames.setActivity(pid, activity, nonce)),
        )
        // One deadline covers every frame read here, so unrelated frames arriving first never
        // stretch the wait past replyTimeoutMs.
        val deadline = System.currentTimeMillis() + replyTimeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Passing the remaining time keeps awaitFrame inside the overall deadline. A null
            // result means time ran out, which returns without error.
            val reply = awaitFrame(deadline - System.currentTimeMillis()) ?: break
            if (reply.opcode == 2) {
                throw DiscordRpcException("Discord closed the connection: ${reply.json.take(200)}")
            }
            // Unparseable frames, non-object frames and frames carrying another nonce are skipped
            // rather than taken as this request's reply.
            val obj = parse(reply.json) ?: continue
            if (obj["nonce"]?.jsonPrimitive?.contentOrNull != nonce) continue
            if (obj["evt"]?.jsonPrimitive?.contentOrNull == "ERROR") {
                val data = obj["data"] ?: reply.json.take(200)
                throw DiscordRpcException("SET_ACTIVITY refused: $data")
            }
            // Any nonce-matched reply that is not ERROR counts as success.
            return
        }
    }

    /**
     * The next non-PING frame, answering any heartbeat along the way, or `null`
     * once [timeoutMs] elapses with nothing readable. A frame is only decoded
     * once [DiscordTransport.available] reports at least a full header.
     */
    private fun awaitFrame(timeoutMs: Long = replyTimeoutMs): DiscordFrames.Frame? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // 8 bytes: opcode and length header.
            if (transport.available() >= 8) {
                // decode pulls the header and body through readFully, which must wait for any body
                // bytes that have not arrived yet.
                val frame = DiscordFrames.decode(transport::readFully)
                // Opcode 3 is a ping, answered with a pong (opcode 4).
                if (frame.opcode == 3) {
                    // The pong echoes the ping's payload unchanged.
                    transport.write(DiscordFrames.encode(4, frame.json))
                    continue
                }
                return frame
            }
            // Polling in 10 ms steps means the timeout can overshoot by roughly one step.
            Thread.sleep(10)
        }
        return null
    }

    /**
     * Any parse failure or non-object JSON becomes null, so callers fall back to the raw text.
     */
    private fun parse(text: String): JsonObject? =
        runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()

    /** Best-effort polite close: a CLOSE frame (failure is irrelevant — the socket is going away anyway). */
    override fun close() {
        // The write and the close are wrapped separately, so a failed write still closes the
        // transport.
        runCatching { transport.write(DiscordFrames.encode(2, "{}")) }
        runCatching { transport.close() }
    }

    companion object {
        /**
         * Tries every candidate endpoint in order and returns the first
         * connection that opens, or `null` when none do. Windows candidates
         * are named pipes; other candidates are Unix sockets, filtered to the
         * ones that currently exist.
         */
        fun open(os: OsFamily): DiscordRpcConnection? {
            for (endpoint in DiscordFrames.endpoints(os)) {
                // A constructor failure moves on to the next endpoint instead of aborting the
                // search.
                val transport = runCatching {
                    when (os) {
                        OsFamily.WINDOWS -> PipeTransport(endpoint)
                        else -> {
                            val path = Paths.get(endpoint)
                            // A missing socket path yields null and is skipped without any connect
                            // attempt.
                            if (Files.exists(path)) SocketTransport(path) else null
                        }
                    }
                }.getOrNull() ?: continue
                // Only the transport is opened here. The handshake is left to the caller.
                return DiscordRpcConnection(transport)
            }
            return null
        }
    }
}
