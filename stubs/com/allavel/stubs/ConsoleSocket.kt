// Stand-in (not part of the launcher) for the game daemon's console WebSocket that features/cloud/console's
// ConsoleSession opens with the credentials the Cloud or panel stand-in hands out: a minimal RFC 6455 server on its
// own loopback port (the JDK's HTTP server cannot switch protocols). It speaks the daemon's JSON events:
// `auth` (checked against the issued token), `send logs`, `send stats` and `send command`; it pushes every new
// console line of the server as `console output`, and the server's stats (CloudServerFiles.kt) every 2 s while it runs.
package com.allavel.stubs

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Accepts loopback connections on one daemon thread and serves each on its own daemon thread: the
 * HTTP upgrade first, then frames until a close frame or the end of the stream.
 */
class ConsoleSocket {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val tokens = ConcurrentHashMap<String, ServerConsole>()

    init {
        thread(isDaemon = true, name = "console-socket") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
            }
        }
    }

    /** A fresh token for [console] and the socket URL to use it on. */
    fun issue(console: ServerConsole): Pair<String, String> {
        val token = apiRandomId(32)
        tokens[token] = console
        return token to "ws://127.0.0.1:${server.localPort}/api/servers/${console.server.uuid}/ws"
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val out = socket.getOutputStream()
        val headers = readHeaders(input)
        // A request without this header is simply closed, whereas RFC 6455 has the server answer
        // an invalid handshake with an HTTP error such as 400.
        val key = headers["sec-websocket-key"] ?: return
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
        )
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        out.flush()

        var console: ServerConsole? = null
        val watcher: (String) -> Unit = { line -> send(out, event("console output", line)) }
        thread(isDaemon = true, name = "console-stats") {
            while (!socket.isClosed) {
                Thread.sleep(2_000)
                console?.takeIf { it.server.state == "running" }?.let { c -> runCatching { send(out, stats(c)) }.onFailure { return@thread } }
            }
        }
        try {
            while (true) {
                val (opcode, payload) = readFrame(input) ?: break
                // Continuation frames (opcode 0) fall through unhandled, so a fragmented text
                // message is never joined as RFC 6455 requires; pong frames are ignored, as the
                // standard allows.
                when (opcode) {
                    0x8 -> { frame(out, 0x8, payload); break }
                    0x9 -> frame(out, 0xA, payload)
                    0x1 -> {
                        val msg = runCatching { Json.parseToJsonElement(payload.toString(Charsets.UTF_8)) as JsonObject }.getOrNull() ?: continue
                        val args = (msg["args"]?.jsonArray ?: emptyList()).map { (it as JsonPrimitive).content }
                        when ((msg["event"] as? JsonPrimitive)?.content) {
                            "auth" -> {
                                val c = tokens[args.firstOrNull()]
                                if (c == null) send(out, event("jwt error", "invalid token")) else {
                                    if (console == null) c.watchers += watcher
                                    console = c
                                    send(out, event("auth success"))
                                    send(out, event("status", c.server.state))
                                }
                            }
                            "send logs" -> console?.lines?.forEach { send(out, event("console output", it)) }
                            "send stats" -> console?.let { c -> send(out, stats(c)) }
                            "send command" -> console?.command(args.firstOrNull().orEmpty())
                        }
                    }
                }
            }
        } finally {
            console?.watchers?.remove(watcher)
        }
    }

    private fun stats(c: ServerConsole) = event("stats", buildJsonObject {
        put("state", c.server.state); put("uptime", c.uptimeMs()); put("memory_bytes", c.memoryBytes())
        put("memory_limit_bytes", c.server.ramMb.toLong() * 1024 * 1024); put("disk_bytes", c.diskBytes())
        putJsonObject("network") { put("rx_bytes", c.readBytes.get()); put("tx_bytes", c.writtenBytes.get()) }
    }.toString())

    private fun event(name: String, vararg args: String) = buildJsonObject {
        put("event", name)
        putJsonArray("args") { args.forEach { add(JsonPrimitive(it)) } }
    }.toString()

    private fun send(out: OutputStream, text: String) = frame(out, 0x1, text.toByteArray())

    /** One unmasked, unfragmented server frame. */
    private fun frame(out: OutputStream, opcode: Int, payload: ByteArray) = synchronized(out) {
        out.write(0x80 or opcode)
        when {
            payload.size < 126 -> out.write(payload.size)
            payload.size < 65536 -> { out.write(126); out.write(payload.size shr 8); out.write(payload.size and 0xFF) }
            else -> { out.write(127); for (i in 7 downTo 0) out.write(((payload.size.toLong() shr (8 * i)) and 0xFF).toInt()) }
        }
        out.write(payload)
        out.flush()
    }

    /** One client frame (masked, as RFC 6455 requires of clients): opcode and payload, or null at the end. */
    private fun readFrame(input: InputStream): Pair<Int, ByteArray>? {
        val b0 = input.read().takeIf { it >= 0 } ?: return null
        val b1 = input.read().takeIf { it >= 0 } ?: return null
        var len = (b1 and 0x7F).toLong()
        if (len == 126L) len = ((input.read() shl 8) or input.read()).toLong()
        else if (len == 127L) { len = 0; repeat(8) { len = (len shl 8) or input.read().toLong() } }
        // An unmasked client frame is read as it is, whereas RFC 6455 has a server close the
        // connection when a client sends one.
        val mask = if (b1 and 0x80 != 0) input.readNBytes(4) else null
        val payload = input.readNBytes(len.toInt())
        if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        return (b0 and 0x0F) to payload
    }

    private fun readHeaders(input: InputStream): Map<String, String> {
        val text = StringBuilder()
        while (!text.endsWith("\r\n\r\n")) text.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        return text.lines().drop(1).filter { ':' in it }.associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
    }
}

private val socketsByServer = Collections.synchronizedMap(WeakHashMap<StubServer, ConsoleSocket>())

/** The console socket server that goes with this stand-in server. */
val StubServer.consoleSocket: ConsoleSocket get() = socketsByServer.getOrPut(this) { ConsoleSocket() }
