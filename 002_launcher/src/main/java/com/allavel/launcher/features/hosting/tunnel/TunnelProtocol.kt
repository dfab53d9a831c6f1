package com.allavel.launcher.features.hosting.tunnel

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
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
 * Line-delimited JSON framing for the tunnel control protocol.
 *
 * One [TunnelMessage] corresponds to exactly one compact JSON object terminated
 * by `\n`. Unknown keys are tolerated on decode. Payloads are capped at
 * [MAX_LINE_BYTES] per line.
 */
object TunnelProtocol {

    /** Current wire version. */
    const val VERSION = 1

    /** Maximum number of bytes in a single framed line. */
    const val MAX_LINE_BYTES = 4096

    // region Message types

    /** Handshake hello. */
    const val HELLO = "hello"

    /** Handshake reply to hello. */
    const val WELCOME = "welcome"

    /** First message on a new data connection. */
    const val ATTACH = "attach"

    /** Attach accepted. */
    const val ATTACHED = "attached"

    /** A client wants a session. */
    const val OPEN = "open"

    /** Open refused. */
    const val REJECT = "reject"

    /** Keepalive request. */
    const val PING = "ping"

    /** Keepalive reply. */
    const val PONG = "pong"

    /** Protocol error. */
    const val ERROR = "error"

    /** The connection is done, close it. */
    const val BYE = "bye"

    // endregion

    // region Error codes

    /** Malformed or out-of-order message. */
    const val CODE_BAD_REQUEST = "bad_request"

    /** The peer speaks a different wire version. */
    const val CODE_UNSUPPORTED_VERSION = "unsupported_version"

    /** Unknown token in hello. */
    const val CODE_UNKNOWN_TOKEN = "unknown_token"

    /** Rate limited. */
    const val CODE_RATE_LIMITED = "rate_limited"

    /** Tunnel quota exhausted. */
    const val CODE_TOO_MANY_TUNNELS = "too_many_tunnels"

    /** Port range exhausted on the relay. */
    const val CODE_NO_PORTS = "no_ports"

    /** attach with an unknown conn_id. */
    const val CODE_UNKNOWN_CONN = "unknown_conn"

    /** Relay logic error. */
    const val CODE_INTERNAL = "internal"

    /** Authentication is required. */
    const val CODE_AUTH_REQUIRED = "auth_required"

    /** The selected relay node is not the right one. */
    const val CODE_WRONG_NODE = "wrong_node"

    /** The cluster is paused and accepts no new tunnels. */
    const val CODE_PAUSED = "paused"

    /** Fixed retry interval for a client refused with [CODE_PAUSED] (one minute). */
    const val PAUSED_RETRY_MILLIS = 60_000L

    // endregion

    // region Reserved-name status

    /** Name accepted. */
    const val NAME_OK = "ok"

    /** The name is already taken. */
    const val NAME_TAKEN = "taken"

    /** The name is not a valid reservation name. */
    const val NAME_INVALID = "invalid"

    /** The name is reserved. */
    const val NAME_RESERVED = "reserved"

    /** The relay does not offer name reservations. */
    const val NAME_UNSUPPORTED = "unsupported"

    // endregion

    /** Compact codec; `ignoreUnknownKeys` tolerates additional fields. */
    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Encodes [message] to one compact JSON line terminated by `\n`.
     *
     * `type` is always emitted; other fields only when non-zero or non-empty.
     *
     * @param message the message to frame
     * @return UTF-8 bytes of `{json}\n`, guaranteed at most
     *   [MAX_LINE_BYTES] long
     * @throws IOException if the framed line would exceed [MAX_LINE_BYTES]
     */
    fun encode(message: TunnelMessage): ByteArray {
        val line = buildJsonObject {
            put("type", message.type)
            // Zero and empty values are omitted, and decode reads absent numbers back as 0, so
            // they round-trip. An empty string, though, comes back as null.
            if (message.version != 0) put("version", message.version)
            if (!message.token.isNullOrEmpty()) put("token", message.token)
            if (!message.localName.isNullOrEmpty()) put("local_name", message.localName)
            if (!message.name.isNullOrEmpty()) put("name", message.name)
            if (!message.tunnelId.isNullOrEmpty()) put("tunnel_id", message.tunnelId)
            if (!message.publicHost.isNullOrEmpty()) put("public_host", message.publicHost)
            if (message.publicPort != 0) put("public_port", message.publicPort)
            if (message.maxIps != 0) put("max_ips", message.maxIps)
            if (message.heartbeatInterval != 0) {
                put("heartbeat_interval", message.heartbeatInterval)
            }
            if (!message.publicName.isNullOrEmpty()) put("public_name", message.publicName)
            if (!message.nameStatus.isNullOrEmpty()) put("name_status", message.nameStatus)
            if (message.namePort != 0) put("name_port", message.namePort)
            if (!message.connId.isNullOrEmpty()) put("conn_id", message.connId)
            if (!message.remoteAddr.isNullOrEmpty()) put("remote_addr", message.remoteAddr)
            if (message.ts != 0L) put("ts", message.ts)
            if (!message.code.isNullOrEmpty()) put("code", message.code)
            if (!message.message.isNullOrEmpty()) put("message", message.message)
        }.toString() + "\n"

        // The cap is checked on the UTF-8 bytes, not on the character count, because non-ASCII
        // text takes more than one byte per character.
        val bytes = line.toByteArray(Charsets.UTF_8)
        // Rejecting before returning means no oversized line is ever written, and a reader on the
        // other side never hits its own length limit.
        if (bytes.size > MAX_LINE_BYTES) {
            throw IOException("Tunnel message exceeds $MAX_LINE_BYTES bytes")
        }
        return bytes
    }

    /**
     * Decodes one line of JSON into a [TunnelMessage].
     *
     * Malformed input (not an object, a non-primitive field, or no non-empty
     * `type`) throws [IOException].
     *
     * @param line one line of JSON, with or without a trailing carriage return
     * @return the parsed [TunnelMessage]
     * @throws IOException if [line] is not a JSON object with a non-empty `type`
     */
    fun decode(line: String): TunnelMessage {
        val obj = try {
            // Stripping the carriage return lets peers that end lines with CRLF still parse.
            json.parseToJsonElement(line.trimEnd('\r')).jsonObject
        } catch (failure: Exception) {
            // Only the first 120 characters go into the error, so a line of up to 4095 bytes does
            // not flood logs.
            throw IOException("Invalid tunnel message: ${line.take(120)}", failure)
        }
        // Both an absent type and a JSON null type fail here, because contentOrNull yields null
        // for either; an empty string is rejected too.
        val type = obj.str("type")?.takeIf { it.isNotEmpty() }
            ?: throw IOException("Tunnel message without a type")
        return TunnelMessage(
            type = type,
            version = obj.int("version"),
            token = obj.str("token"),
            localName = obj.str("local_name"),
            tunnelId = obj.str("tunnel_id"),
            publicHost = obj.str("public_host"),
            publicPort = obj.int("public_port"),
            maxIps = obj.int("max_ips"),
            heartbeatInterval = obj.int("heartbeat_interval"),
            name = obj.str("name"),
            publicName = obj.str("public_name"),
            nameStatus = obj.str("name_status"),
            namePort = obj.int("name_port"),
            connId = obj.str("conn_id"),
            remoteAddr = obj.str("remote_addr"),
            ts = obj.primitive("ts")?.longOrNull ?: 0L,
            code = obj.str("code"),
            message = obj.str("message"),
        )
    }

    /**
     * Frames and writes [message] to [out], then flushes.
     *
     * @param out the stream to write the framed line to
     * @param message the message to send
     */
    fun write(out: OutputStream, message: TunnelMessage) {
        out.write(encode(message))
        // Flushing pushes the line out of any buffering stream, so the peer receives it before
        // this side blocks waiting for a reply.
        out.flush()
    }

    /**
     * Reads one newline-terminated message from [input].
     *
     * @return the decoded [TunnelMessage]
     */
    fun read(input: InputStream): TunnelMessage = decode(readLine(input))

    /**
     * Reads one newline-terminated line of UTF-8 from [input], byte by byte so
     * nothing past the newline is consumed.
     *
     * @param input the stream to read from
     * @return the line contents, without the `\n`
     * @throws IOException if the connection closes or the line exceeds
     *   [MAX_LINE_BYTES]
     */
    fun readLine(input: InputStream): String {
        val buffer = ByteArrayOutputStream(256)
        while (true) {
            val b = input.read()
            when {
                // An empty buffer means the peer closed cleanly between messages; otherwise a
                // message was cut off partway through.
                b == -1 -> throw EOFException(
                    if (buffer.size() == 0) "Relay closed the connection"
                    else "Relay closed the connection mid-line",
                )
                // Bytes are decoded only once the whole line is buffered, so multi-byte UTF-8
                // characters are never split. A trailing carriage return is kept here and stripped
                // by decode.
                b == '\n'.code -> return buffer.toString(Charsets.UTF_8)
                else -> {
                    buffer.write(b)
                    // The limit counts content bytes without the newline, so at most 4095 are
                    // accepted. That matches encode, whose 4096-byte cap includes the trailing
                    // newline.
                    if (buffer.size() >= MAX_LINE_BYTES) {
                        throw IOException("Tunnel line longer than $MAX_LINE_BYTES bytes")
                    }
                }
            }
        }
    }

    /** Reads a primitive member; absent → null, non-primitive → [IOException]. */
    private fun JsonObject.primitive(key: String): JsonPrimitive? {
        val element = this[key] ?: return null
        // This throws IOException directly, outside the parse try block, so callers see one
        // exception type for every malformed input.
        return element as? JsonPrimitive ?: throw IOException("Invalid tunnel message field $key")
    }

    /** Reads a string member off an already-decoded JSON object (nullable). */
    private fun JsonObject.str(key: String): String? =
        primitive(key)?.contentOrNull

    /** Reads an integer member leniently: absent, null, or non-numeric all → 0. */
    private fun JsonObject.int(key: String): Int =
        primitive(key)?.intOrNull ?: 0
}
