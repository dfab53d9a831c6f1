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
 * « Server List Ping » Minecraft : donne la version affichee, la latence et l'aperçu de MOTD.
 * Tout passe par [McPackets] sur un socket TCP.
 */
object ServerListPing {
    const val PROTOCOL_UNKNOWN = -1

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Code de pack Allavel accepte (8 a 16 alphanumeriques). */
    private val PACK_CODE = Regex("^[A-Za-z0-9]{8,16}$")

    /**
     * Interroge le serveur en TCP apres resolution de son adresse. Les echecs (connexion, delai,
     * reponse invalide) remontent en exception.
     */
    suspend fun ping(
        address: ServerAddress,
        timeoutMs: Int = 5000,
        protocolVersion: Int = PROTOCOL_UNKNOWN,
    ): ServerStatus = withContext(Dispatchers.IO) {
        val target = address.resolve()
        Socket().use { socket ->
            socket.soTimeout = timeoutMs
            socket.tcpNoDelay = true
            // The connect timeout covers only connection setup; soTimeout, set above, bounds each
            // later read, so a silent server fails after timeoutMs on a read.
            socket.connect(InetSocketAddress(target.host, target.port), timeoutMs)
            val input = socket.getInputStream().buffered()
            val output = socket.getOutputStream()
            // The handshake carries the host and port as given, not the resolved target, so the
            // server sees the name that was entered.
            exchange(input, output, address.host, address.port, protocolVersion)
        }
    }

    /**
     * Dialogue status + ping sur deux flux deja ouverts.
     */
    fun exchange(
        input: InputStream,
        output: OutputStream,
        host: String,
        port: Int,
        protocolVersion: Int = PROTOCOL_UNKNOWN,
    ): ServerStatus {
        val t0 = System.nanoTime()

        output.write(McPackets.handshake(protocolVersion, host, port))
        // Handshake and status request go out before a single flush.
        output.write(McPackets.frame(0))
        output.flush()

        val (statusId, statusBody) = McPackets.readPacket(input)
        if (statusId != 0) {
            throw IOException("Unexpected packet 0x%02x instead of the status response".format(statusId))
        }
        // This fallback latency spans the handshake, the status request and the whole status body,
        // so it reads higher than the ping round trip.
        val latencyMs = (System.nanoTime() - t0) / 1_000_000
        val rawJson = McPackets.readString(ByteArrayInputStream(statusBody))

        // La mesure du ping est optionnelle : ne jamais jeter un statut valide pour ca.
        val actualLatency = runCatching {
            val token = System.currentTimeMillis()
            val pingStart = System.nanoTime()
            output.write(McPackets.ping(token))
            output.flush()
            val (pongId, pongBody) = McPackets.readPacket(input)
            // A pong counts only with id 1 and the same token echoed back; anything else falls
            // back to latencyMs.
            if (pongId != 1 || McPackets.readLong(pongBody) != token) {
                throw IOException("Bad pong")
            }
            (System.nanoTime() - pingStart) / 1_000_000
        }.getOrDefault(latencyMs)

        return parseStatus(rawJson, actualLatency)
    }

    /** Lit le JSON de statut Minecraft. */
    fun parseStatus(text: String, latencyMs: Long): ServerStatus {
        val root = json.parseToJsonElement(text) as? JsonObject
            ?: throw IOException("Status response is not a JSON object")

        val version = root["version"] as? JsonObject
        val players = root["players"] as? JsonObject
        // Entries that are not objects or lack a string name are dropped rather than kept as empty
        // names.
        val sample = ((players?.get("sample")) as? JsonArray).orEmpty().mapNotNull { element ->
            (element as? JsonObject)?.let { str(it, "name") }
        }

        return ServerStatus(
            versionName = version?.let { str(it, "name") } ?: "",
            protocol = (version?.get("protocol") as? JsonPrimitive)?.intOrNull,
            playersOnline = (players?.get("online") as? JsonPrimitive)?.intOrNull,
            playersMax = (players?.get("max") as? JsonPrimitive)?.intOrNull,
            sample = sample,
            motd = root["description"]?.let { MinecraftText.parse(it) } ?: emptyList(),
            favicon = str(root, "favicon")?.let { decodeFavicon(it) },
            latencyMs = latencyMs,
            enforcesSecureChat = (root["enforcesSecureChat"] as? JsonPrimitive)?.booleanOrNull,
            allavelPack = (root["allavel"] as? JsonObject)
                ?.let { str(it, "pack") }
                ?.takeIf(PACK_CODE::matches),
        )
    }

    /** `data:image/png;base64,...` -> octets PNG, ou null si le format est autre ou invalide. */
    fun decodeFavicon(dataUri: String): ByteArray? {
        val prefix = "data:image/png;base64,"
        if (!dataUri.startsWith(prefix)) return null
        // The MIME decoder skips characters outside the base64 alphabet, such as line breaks;
        // malformed data yields null instead of failing the whole status.
        return runCatching { Base64.getMimeDecoder().decode(dataUri.substring(prefix.length)) }.getOrNull()
    }

    /**
     * Numbers and booleans are not strings here, so {"name": 5} gives null.
     */
    private fun str(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
}
