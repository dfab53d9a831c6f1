package com.allavel.launcher.features.servers.protocol

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Client-side Server List Ping (SLP): a TCP status exchange with a Minecraft
 * server that does not require authentication. Handshake → status request →
 * JSON response → ping/pong to measure latency. Blocking stream (see
 * [McPackets]); run under `Dispatchers.IO`.
 */
object ServerListPing {

    /** Protocol version sent in the handshake when none is known. */
    const val PROTOCOL_UNKNOWN = -1

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Opens a socket to [address], runs [exchange] and closes the socket even
     * if it fails. [protocolVersion] is the protocol sent in the handshake;
     * [PROTOCOL_UNKNOWN] when it is not known.
     */
    suspend fun ping(
        address: ServerAddress,
        timeoutMs: Int = 5_000,
        protocolVersion: Int = PROTOCOL_UNKNOWN,
    ): ServerStatus = withContext(Dispatchers.IO) {
        // The resolved target is used only for connecting; the handshake below still carries the
        // host and port exactly as given in address.
        val target = address.resolve()
        Socket().use { socket ->
            socket.soTimeout = timeoutMs
            socket.tcpNoDelay = true
            // This timeout bounds the connect itself; soTimeout above bounds each later blocking
            // read.
            socket.connect(InetSocketAddress(target.host, target.port), timeoutMs)
            exchange(
                socket.getInputStream().buffered(),
                socket.getOutputStream(),
                address.host,
                address.port,
                protocolVersion,
            )
        }
    }

    /** SLP protocol over already-open streams. */
    fun exchange(
        input: InputStream,
        output: OutputStream,
        host: String,
        port: Int,
        protocolVersion: Int = PROTOCOL_UNKNOWN,
    ): ServerStatus {
        // Steady clock: immune to wall-clock adjustments mid-ping.
        val statusSentAt = System.nanoTime()
        output.write(McPackets.handshake(protocolVersion, host, port))
        // Status request: packet id 0x00 with an empty body, sent right after the handshake on the
        // same connection.
        output.write(McPackets.frame(0x00))
        output.flush()

        val (statusId, statusBody) = McPackets.readPacket(input)
        if (statusId != 0x00) {
            throw IOException("Unexpected packet 0x%02x instead of the status response".format(statusId))
        }
        // Approximation of the RTT measured up to receiving the JSON — if the
        // pong below fails, it's what we report as latency.
        val statusRttMs = (System.nanoTime() - statusSentAt) / 1_000_000
        // The status body is a single length-prefixed string holding the JSON.
        val responseJson = McPackets.readString(ByteArrayInputStream(statusBody))

        // Ping is optional: if it fails, we do not lose the status.
        val latencyMs = runCatching {
            // The server must echo this nonce unchanged in the pong; a mismatch discards the
            // measurement.
            val nonce = System.currentTimeMillis()
            val pingSentAt = System.nanoTime()
            output.write(McPackets.ping(nonce))
            output.flush()
            val (pongId, pongBody) = McPackets.readPacket(input)
            // Any failure here, including a read timeout, falls back to statusRttMs.
            if (pongId != 0x01 || McPackets.readLong(pongBody) != nonce) throw IOException("Bad pong")
            (System.nanoTime() - pingSentAt) / 1_000_000
        }.getOrElse { statusRttMs }

        return parseStatus(responseJson, latencyMs)
    }

    fun parseStatus(text: String, latencyMs: Long): ServerStatus {
        val root = json.parseToJsonElement(text) as? JsonObject
            ?: throw IOException("Status response is not a JSON object")
        val version = root["version"] as? JsonObject
        val players = root["players"] as? JsonObject
        // Sample entries that aren't objects or lack a string name are skipped.
        val sample = (players?.get("sample") as? JsonArray)
            ?.mapNotNull { (it as? JsonObject)?.str("name") }
            ?: emptyList()
        // The `allavel` block is an external input: a pack code that fails
        // format validation is dropped.
        val allavelBlock = root["allavel"] as? JsonObject
        // Codes must be 8 to 16 ASCII letters or digits; a 7-character code becomes null.
        val pack = allavelBlock?.str("pack")?.takeIf { it.matches(PACK_CODE) }
        return ServerStatus(
            versionName = version?.str("name").orEmpty(),
            protocol = (version?.get("protocol") as? JsonPrimitive)?.intOrNull,
            playersOnline = (players?.get("online") as? JsonPrimitive)?.intOrNull,
            playersMax = (players?.get("max") as? JsonPrimitive)?.intOrNull,
            sample = sample,
            motd = root["description"]?.let(MinecraftText::parse).orEmpty(),
            favicon = root.str("favicon")?.let { decodeFavicon(it) },
            latencyMs = latencyMs,
            enforcesSecureChat = (root["enforcesSecureChat"] as? JsonPrimitive)?.booleanOrNull,
            allavelPack = pack,
        )
    }

    /** The favicon comes as a `data:image/png;base64,…` URI; only that prefix is accepted. */
    fun decodeFavicon(dataUri: String): ByteArray? {
        val prefix = "data:image/png;base64,"
        if (!dataUri.startsWith(prefix)) return null
        // The MIME decoder tolerates line breaks in the payload; malformed Base64 yields null
        // instead of failing the whole status.
        return runCatching { Base64.getMimeDecoder().decode(dataUri.substring(prefix.length)) }.getOrNull()
    }

    /**
     * Only JSON strings count; a numeric value under the key gives null.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Accepted format for the server-side pack code. */
    private val PACK_CODE = Regex("^[A-Za-z0-9]{8,16}$")
}
