package com.allavel.launcher.features.hosting.tunnel

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Wire protocol of the hosting relay — see [TunnelMessage]. Frames are JSON objects terminated by
 * `\n` (at most [MAX_LINE_BYTES] per line); unknown fields are ignored when decoding.
 */
object TunnelProtocol {

    /** Wire protocol version this client speaks. */
    const val VERSION = 1

    /** Maximum size of one line in bytes. */
    const val MAX_LINE_BYTES = 4096

    // Message types
    const val HELLO = "hello"
    const val WELCOME = "welcome"
    const val ATTACH = "attach"
    const val ATTACHED = "attached"
    const val OPEN = "open"
    const val REJECT = "reject"
    const val PING = "ping"
    const val PONG = "pong"
    const val ERROR = "error"
    const val BYE = "bye"

    // `code` values
    const val CODE_BAD_REQUEST = "bad_request"
    const val CODE_UNSUPPORTED_VERSION = "unsupported_version"
    const val CODE_UNKNOWN_TOKEN = "unknown_token"
    const val CODE_RATE_LIMITED = "rate_limited"
    const val CODE_TOO_MANY_TUNNELS = "too_many_tunnels"
    const val CODE_NO_PORTS = "no_ports"
    const val CODE_UNKNOWN_CONN = "unknown_conn"
    const val CODE_INTERNAL = "internal"
    const val CODE_AUTH_REQUIRED = "auth_required"
    const val CODE_WRONG_NODE = "wrong_node"
    const val CODE_PAUSED = "paused"

    /** Retry delay for the [CODE_PAUSED] case (60 s). */
    const val PAUSED_RETRY_MILLIS: Long = 60_000L

    /** `name_status` values: how the claimed public name was bound. */
    const val NAME_OK = "ok"
    const val NAME_TAKEN = "taken"
    const val NAME_INVALID = "invalid"
    const val NAME_RESERVED = "reserved"
    const val NAME_UNSUPPORTED = "unsupported"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Encodes [message] as a single `\n`-terminated UTF-8 line; empty strings and zero numbers are left
     * out. Throws [IOException] if the line exceeds [MAX_LINE_BYTES].
     */
    fun encode(message: TunnelMessage): ByteArray {
        val obj = buildJsonObject {
            put("type", message.type)
            // Zero and empty values are omitted and decode turns absent fields back into 0 or
            // null, so an empty string round-trips as null.
            if (message.version != 0) put("version", message.version)
            message.token?.takeIf { it.isNotEmpty() }?.let { put("token", it) }
            message.localName?.takeIf { it.isNotEmpty() }?.let { put("local_name", it) }
            message.name?.takeIf { it.isNotEmpty() }?.let { put("name", it) }
            message.tunnelId?.takeIf { it.isNotEmpty() }?.let { put("tunnel_id", it) }
            message.publicHost?.takeIf { it.isNotEmpty() }?.let { put("public_host", it) }
            if (message.publicPort != 0) put("public_port", message.publicPort)
            if (message.maxIps != 0) put("max_ips", message.maxIps)
            if (message.heartbeatInterval != 0) put("heartbeat_interval", message.heartbeatInterval)
            message.publicName?.takeIf { it.isNotEmpty() }?.let { put("public_name", it) }
            message.nameStatus?.takeIf { it.isNotEmpty() }?.let { put("name_status", it) }
            if (message.namePort != 0) put("name_port", message.namePort)
            message.connId?.takeIf { it.isNotEmpty() }?.let { put("conn_id", it) }
            message.remoteAddr?.takeIf { it.isNotEmpty() }?.let { put("remote_addr", it) }
            if (message.ts != 0L) put("ts", message.ts)
            message.code?.takeIf { it.isNotEmpty() }?.let { put("code", it) }
            message.message?.takeIf { it.isNotEmpty() }?.let { put("message", it) }
        }.toString()

        // The size is checked on UTF-8 bytes including the newline, so non-ASCII text counts by
        // its encoded length.
        val bytes = (obj + "\n").toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_LINE_BYTES) {
            throw IOException("Tunnel message exceeds $MAX_LINE_BYTES bytes")
        }
        return bytes
    }

    /**
     * Parses one line to a [TunnelMessage]. Throws [IOException] if the line is not a JSON object, has no
     * non-empty `type`, or holds a non-primitive value in a known field. Missing fields default, and
     * unknown fields are ignored.
     */
    fun decode(line: String): TunnelMessage {
        // Only `\n` ends a line, so a CRLF sender leaves a trailing `\r`, which is dropped here
        // before parsing.
        val trimmed = line.trimEnd('\r')
        val root = try {
            // Both a JSON syntax error and valid JSON that is not an object are caught below and
            // reported as IOException.
            json.parseToJsonElement(trimmed).jsonObject
        } catch (e: Exception) {
            // Only the first 120 characters are quoted, which keeps an oversized or garbled line
            // out of the message.
            throw IOException("Invalid tunnel message: ${line.take(120)}", e)
        }

        // Fields missing from the object decode to null or 0; keys not looked up here are never
        // read.
        return TunnelMessage(
            type = root.stringOrNull("type")?.takeIf { it.isNotEmpty() }
                ?: throw IOException("Tunnel message without a type"),
            version = root.intOrZero("version"),
            token = root.stringOrNull("token"),
            localName = root.stringOrNull("local_name"),
            tunnelId = root.stringOrNull("tunnel_id"),
            publicHost = root.stringOrNull("public_host"),
            publicPort = root.intOrZero("public_port"),
            maxIps = root.intOrZero("max_ips"),
            heartbeatInterval = root.intOrZero("heartbeat_interval"),
            name = root.stringOrNull("name"),
            publicName = root.stringOrNull("public_name"),
            nameStatus = root.stringOrNull("name_status"),
            namePort = root.intOrZero("name_port"),
            connId = root.stringOrNull("conn_id"),
            remoteAddr = root.stringOrNull("remote_addr"),
            ts = root.primitive("ts")?.longOrNull ?: 0L,
            code = root.stringOrNull("code"),
            message = root.stringOrNull("message"),
        )
    }

    /** Serializes and writes [message] followed by `\n`, flushing the stream. */
    fun write(out: OutputStream, message: TunnelMessage) {
        out.write(encode(message))
        // Flushing pushes each frame out at once instead of leaving it in a buffered stream.
        out.flush()
    }

    /** Reads one `\n`-terminated line without parsing. */
    fun readLine(input: InputStream): String {
        val buf = ByteArrayOutputStream(256)
        while (true) {
            // Reading one byte at a time never consumes past the newline, so the next frame stays
            // in the stream for the following call.
            val b = input.read()
            if (b == -1) {
                // An empty buffer means the relay closed between frames; otherwise a frame was cut
                // off partway.
                throw EOFException(
                    if (buf.size() == 0) "Relay closed the connection" else "Relay closed the connection mid-line",
                )
            }
            if (b == '\n'.code) break
            buf.write(b)
            // The newline is not counted, so at most 4095 content bytes are accepted; that matches
            // encode, where a 4095-byte object plus `\n` makes the 4096-byte maximum.
            if (buf.size() >= MAX_LINE_BYTES) {
                throw IOException("Tunnel line longer than $MAX_LINE_BYTES bytes")
            }
        }
        // Decoding only after the whole line is buffered keeps a multi-byte UTF-8 character from
        // being split across reads.
        return buf.toString(Charsets.UTF_8)
    }

    /**
     * Reads the next `\n`-terminated line (charset UTF-8) and parses it. Throws [IOException] if no
     * complete line arrives within [MAX_LINE_BYTES], and [EOFException] if the stream ends first.
     */
    fun read(input: InputStream): TunnelMessage = decode(readLine(input))

    /** Missing field → null; a non-primitive value throws [IOException]. */
    private fun JsonObject.primitive(key: String): JsonPrimitive? =
        get(key)?.let { it as? JsonPrimitive ?: throw IOException("Invalid tunnel message field $key") }

    /** Missing or null field → null. */
    private fun JsonObject.stringOrNull(key: String): String? = primitive(key)?.contentOrNull

    /** Missing field or a value that is not an int → 0. */
    private fun JsonObject.intOrZero(key: String): Int = primitive(key)?.intOrNull ?: 0
}
