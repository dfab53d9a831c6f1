// Stand-in for the Discord client's local RPC socket (not part of the launcher): a Unix domain socket named
// `discord-ipc-<n>` in the folder Discord uses (XDG_RUNTIME_DIR, else TMPDIR/TMP/TEMP, else /tmp), on the first
// free number. It speaks Discord's framing (8-byte little-endian header: opcode, payload length; UTF-8 JSON):
// HANDSHAKE (0) is answered with a READY dispatch, or closed (2) for a client id that is not a snowflake;
// SET_ACTIVITY frames (1) set or clear the presence shown for the sender's pid and are answered with the same
// nonce (an ERROR event when `details`/`state` is not 2-128 characters, as Discord checks); PING (3) gets a PONG
// (4); CLOSE (2) or a dropped connection clears that connection's presence.
package com.allavel.stubs

import java.io.Closeable
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class DiscordIpc private constructor(val path: Path) : Closeable {
    /** One frame the stand-in received. */
    data class Received(val opcode: Int, val json: String)

    /** Every frame received, in order, across connections. */
    val received: MutableList<Received> = CopyOnWriteArrayList()

    /** The application ids that completed a handshake. */
    val clientIds: MutableList<String> = CopyOnWriteArrayList()

    /** The presence shown per pid, as the last accepted SET_ACTIVITY set it (absent once cleared). */
    private val shown = ConcurrentHashMap<Long, JsonObject>()

    /** The activities currently shown, by pid. */
    val activities: Map<Long, JsonObject> get() = HashMap(shown)

    private val server: ServerSocketChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply {
        bind(UnixDomainSocketAddress.of(path))
    }
    private val clients = CopyOnWriteArrayList<SocketChannel>()

    init {
        thread(name = "discord-ipc-standin", isDaemon = true) {
            while (server.isOpen) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                clients += client
                thread(name = "discord-ipc-standin-client", isDaemon = true) { serve(client) }
            }
        }
    }

    private fun serve(channel: SocketChannel) {
        val pids = HashSet<Long>()
        try {
            while (true) {
                val header = read(channel, 8) ?: break
                val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                val opcode = buffer.int
                val length = buffer.int
                if (length !in 0..MAX_PAYLOAD) break
                val json = read(channel, length)?.decodeToString() ?: break
                received += Received(opcode, json)
                when (opcode) {
                    OP_HANDSHAKE -> {
                        val clientId = parse(json)?.get("client_id")?.jsonPrimitive?.contentOrNull
                        if (clientId == null || !clientId.matches(SNOWFLAKE)) {
                            write(channel, OP_CLOSE, """{"code":4000,"message":"Invalid Client ID"}""")
                            break
                        }
                        clientIds += clientId
                        write(channel, OP_FRAME, buildJsonObject {
                            put("cmd", "DISPATCH")
                            put("evt", "READY")
                            put("data", buildJsonObject { put("v", 1) })
                            put("nonce", JsonNull)
                        }.toString())
                    }
                    OP_FRAME -> write(channel, OP_FRAME, command(parse(json), pids).toString())
                    OP_CLOSE -> break
                    OP_PING -> write(channel, OP_PONG, json)
                }
            }
        } catch (_: IOException) {
            // the launcher went away
        } finally {
            pids.forEach { shown.remove(it) }
            runCatching { channel.close() }
        }
    }

    /** Answers one command frame; only SET_ACTIVITY is known. */
    private fun command(request: JsonObject?, pids: MutableSet<Long>): JsonObject {
        val cmd = request?.get("cmd")?.jsonPrimitive?.contentOrNull
        val nonce = request?.get("nonce") ?: JsonNull
        val args = request?.get("args") as? JsonObject
        val pid = (args?.get("pid") as? JsonPrimitive)?.longOrNull
        fun error(message: String) = buildJsonObject {
            put("cmd", cmd); put("evt", "ERROR"); put("nonce", nonce)
            put("data", buildJsonObject { put("code", 4000); put("message", message) })
        }
        if (cmd != "SET_ACTIVITY") return error("Unknown command $cmd")
        if (pid == null) return error("child \"pid\" fails because [\"pid\" is required]")
        val activity = args["activity"]
        if (activity == null || activity is JsonNull) {
            shown.remove(pid)
        } else {
            val fields = activity.jsonObject
            for (key in listOf("details", "state")) {
                val text = (fields[key] as? JsonPrimitive)?.contentOrNull ?: continue
                if (text.length !in 2..128) return error("child \"activity\" fails because child \"$key\" fails")
            }
            shown[pid] = fields
            pids += pid
        }
        return buildJsonObject {
            put("cmd", cmd); put("evt", JsonNull); put("nonce", nonce)
            put("data", activity ?: JsonNull)
        }
    }

    private fun read(channel: SocketChannel, size: Int): ByteArray? {
        val buffer = ByteBuffer.allocate(size)
        while (buffer.hasRemaining()) if (channel.read(buffer) < 0) return null
        return buffer.array()
    }

    private fun write(channel: SocketChannel, opcode: Int, json: String) {
        val payload = json.encodeToByteArray()
        val frame = ByteBuffer.allocate(8 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(opcode).putInt(payload.size).put(payload).flip()
        synchronized(channel) { while (frame.hasRemaining()) channel.write(frame) }
    }

    private fun parse(json: String): JsonObject? = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()

    override fun close() {
        runCatching { server.close() }
        clients.forEach { runCatching { it.close() } }
        Files.deleteIfExists(path)
    }

    companion object {
        private const val OP_HANDSHAKE = 0
        private const val OP_FRAME = 1
        private const val OP_CLOSE = 2
        private const val OP_PING = 3
        private const val OP_PONG = 4
        private const val MAX_PAYLOAD = 64 * 1024
        private val SNOWFLAKE = Regex("[0-9]{15,21}")

        /** The folder Discord puts its socket in on Linux and macOS. */
        fun folder(env: (String) -> String? = System::getenv): Path = Paths.get(
            listOf("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP").firstNotNullOfOrNull { env(it)?.takeIf(String::isNotBlank) }
                ?: "/tmp",
        )

        /**
         * Listens on the first `discord-ipc-<n>` that no live server holds; a socket file left by a dead
         * server is replaced.
         */
        fun start(folder: Path = folder()): DiscordIpc {
            for (n in 0..9) {
                val path = folder.resolve("discord-ipc-$n")
                if (Files.exists(path)) {
                    val live = runCatching {
                        SocketChannel.open(StandardProtocolFamily.UNIX).use { it.connect(UnixDomainSocketAddress.of(path)) }
                    }.isSuccess
                    if (live) continue
                    Files.deleteIfExists(path)
                }
                return DiscordIpc(path)
            }
            error("Every discord-ipc socket in $folder is taken")
        }
    }
}
