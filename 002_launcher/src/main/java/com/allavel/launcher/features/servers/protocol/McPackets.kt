package com.allavel.launcher.features.servers.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * The few Minecraft protocol packets used for the status (MOTD/server-list) exchange.
 *
 * Frames are `[length VarInt][packet id VarInt][payload]` (see [VarInt]).
 */
internal object McPackets {

    // Packet ids for the status exchange.
    const val HANDSHAKE = 0x00
    /**
     * Ids repeat because each applies only within its own direction and connection state.
     */
    const val STATUS_REQUEST = 0x00
    const val STATUS_RESPONSE = 0x00
    const val PING = 0x01
    const val PONG = 0x01

    const val NEXT_STATE_STATUS = 1

    /** Cap on a decoded packet so a malformed length can't force a huge allocation. */
    const val MAX_PACKET = 4 * 1024 * 1024

    /** Frame [packetId] + [body] as `[length VarInt][packetId VarInt][body]`. */
    fun frame(packetId: Int, body: ByteArray = ByteArray(0)): ByteArray {
        // The extra 10 bytes cover two VarInts of at most 5 bytes each.
        val content = ByteArrayOutputStream(body.size + 10)
        // The length counts the id's VarInt bytes plus the body, but not itself: a Ping's 8-byte
        // body with id 0x01 gives length 9.
        VarInt.write(content, VarInt.size(packetId) + body.size)
        VarInt.write(content, packetId)
        content.write(body)
        return content.toByteArray()
    }

    /** A length-prefixed UTF-8 string (`[length VarInt][bytes]`). */
    fun writeString(out: OutputStream, value: String) {
        // The prefix counts UTF-8 bytes, not characters.
        val bytes = value.toByteArray(Charsets.UTF_8)
        VarInt.write(out, bytes.size)
        out.write(bytes)
    }

    /** Read a length-prefixed UTF-8 string, bounds-checked against [maxBytes]. */
    fun readString(input: InputStream, maxBytes: Int = MAX_PACKET): String {
        val length = VarInt.read(input)
        if (length !in 0..maxBytes) throw IOException("Invalid string length $length")
        val buffer = ByteArray(length)
        DataInputStream(input).readFully(buffer)
        return String(buffer, Charsets.UTF_8)
    }

    /** The handshake packet that moves the connection into [nextState]. */
    fun handshake(protocolVersion: Int, host: String, port: Int, nextState: Int = NEXT_STATE_STATUS): ByteArray {
        val body = ByteArrayOutputStream()
        VarInt.write(body, protocolVersion)
        writeString(body, host)
        body.write((port ushr 8) and 0xFF) // port, unsigned short, big-endian
        body.write(port and 0xFF)
        VarInt.write(body, nextState)
        return frame(HANDSHAKE, body.toByteArray())
    }

    /** A Ping packet carrying [payload] (echoed back in the Pong). */
    fun ping(payload: Long): ByteArray {
        val body = ByteArray(8)
        // Big-endian, most significant byte first: i = 0 takes bits 56–63.
        for (i in 0 until 8) body[i] = (payload ushr (8 * (7 - i))).toByte()
        return frame(PING, body)
    }

    /** Read one framed packet; returns its id and the rest of its body. */
    fun readPacket(input: InputStream): Pair<Int, ByteArray> {
        val length = VarInt.read(input)
        // The lower bound is 1 because every packet holds at least its id.
        if (length !in 1..MAX_PACKET) throw IOException("Invalid packet length $length")
        val data = ByteArray(length)
        DataInputStream(input).readFully(data)
        val stream = ByteArrayInputStream(data)
        val id = VarInt.read(stream)
        return id to stream.readBytes()
    }

    /** Decode a Pong's 8-byte payload back to its long value. */
    fun readLong(body: ByteArray): Long {
        if (body.size < 8) throw IOException("Pong payload is ${body.size} bytes, expected 8")
        var v = 0L
        // Masking with 0xFF stops a negative byte from sign-extending over the bits already
        // shifted in.
        for (i in 0 until 8) v = (v shl 8) or (body[i].toLong() and 0xFF)
        return v
    }
}
