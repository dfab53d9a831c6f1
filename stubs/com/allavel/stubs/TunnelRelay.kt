// Stand-in (not part of the launcher) for a self-hosted tunnel relay (the "custom relay" of the hosting settings,
// `host:port`, without TLS): a TCP server on 127.0.0.1 speaking the tunnel's JSON-lines control protocol. A
// `hello` on a control connection gets a `welcome` with a token and a public port opened for that tunnel (the same
// port again when the token comes back); the control connection gets a `ping` every heartbeat interval (the one the
// `welcome` names) and the time of each `pong` is kept; each player connecting to that port is announced with `open`,
// and the data connection that `attach`es to it is spliced to the player. A player whose address falls in an address
// or range the tunnel's owner blocked ([blocked]: the relay API's rules, `Relay.serve`) is refused at the port, unannounced.
// Not an HTTP service, so tests start it themselves.
package com.allavel.stubs

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class TunnelRelay(private val heartbeatSeconds: Int = 15) : AutoCloseable {
    /** One tunnel: its token, public port, the token its first `hello` carried (a relay API grant's) and the players waiting for their data connection. */
    class Tunnel(val id: String, val token: String, val public: ServerSocket, val localName: String?, val opener: String?) {
        /** The live control connection, null once it ends. */
        @Volatile var control: OutputStream? = null
        /** Players spliced to the server right now. */
        val players = AtomicInteger()
        /** When the last `pong` came back (0 before any). */
        @Volatile var lastPong = 0L
        val pending = ConcurrentHashMap<String, Socket>()
    }

    private val control = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = control.localPort
    val address: String get() = "127.0.0.1:$port"

    /** Every `hello` received, as sent. */
    val hellos: MutableList<JsonObject> = CopyOnWriteArrayList()
    val tunnels: MutableMap<String, Tunnel> = ConcurrentHashMap()
    /** The addresses and ranges (`a.b.c.d/n`, IPv6 likewise) whose players a tunnel refuses; none unless the relay API sets them. */
    @Volatile var blocked: (Tunnel) -> List<String> = { emptyList() }
    private val sockets = CopyOnWriteArrayList<Socket>()
    private val ids = AtomicInteger()

    init {
        daemon("relay-accept") {
            while (!control.isClosed) {
                val socket = runCatching { control.accept() }.getOrNull() ?: break
                sockets += socket
                daemon("relay-conn") { runCatching { serve(socket) }; if (!socket.isClosed) socket.close() }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        val first = read(input)
        when (first.str("type")) {
            "hello" -> {
                hellos += first
                if (first["version"]?.let { (it as? JsonPrimitive)?.intOrNull } != 1) {
                    return send(output, "error") { put("code", "unsupported_version") }
                }
                val token = first.str("token")
                val tunnel = token?.let { tunnels[it] } ?: newTunnel(first.str("local_name"), token)
                tunnel.control = output
                send(output, "welcome") {
                    put("version", 1); put("token", tunnel.token); put("tunnel_id", tunnel.id)
                    put("public_host", "127.0.0.1"); put("public_port", tunnel.public.localPort); put("heartbeat_interval", heartbeatSeconds)
                }
                daemon("relay-heartbeat") {
                    while (!socket.isClosed && tunnel.control === output) {
                        Thread.sleep(heartbeatSeconds * 1000L)
                        runCatching { synchronized(output) { send(output, "ping") { put("ts", System.currentTimeMillis()) } } }.onFailure { return@daemon }
                    }
                }
                try {
                    while (true) {
                        val message = read(input)
                        when (message.str("type")) {
                            "reject" -> tunnel.pending.remove(message.str("conn_id"))?.close()
                            "pong" -> tunnel.lastPong = System.currentTimeMillis()
                        }
                    }
                } finally {
                    if (tunnel.control === output) tunnel.control = null
                }
            }
            "attach" -> {
                val tunnel = tunnels.values.firstOrNull { it.pending.containsKey(first.str("conn_id")) }
                val player = tunnel?.pending?.remove(first.str("conn_id")) ?: return send(output, "error") { put("code", "unknown_conn") }
                send(output, "attached") { put("conn_id", first.str("conn_id")) }
                sockets += player
                daemon("relay-up") { runCatching { input.copyTo(player.getOutputStream()) }; runCatching { player.shutdownOutput() } }
                tunnel.players.incrementAndGet()
                runCatching { player.getInputStream().copyTo(output) }
                tunnel.players.decrementAndGet()
                runCatching { socket.shutdownOutput() }
            }
            else -> send(output, "error") { put("code", "bad_request") }
        }
    }

    private fun newTunnel(localName: String?, opener: String?): Tunnel {
        val tunnel = Tunnel("tun${ids.incrementAndGet()}", UUID.randomUUID().toString().replace("-", ""), ServerSocket(0, 50, InetAddress.getLoopbackAddress()), localName, opener)
        tunnels[tunnel.token] = tunnel
        daemon("relay-public") {
            while (!tunnel.public.isClosed) {
                val player = runCatching { tunnel.public.accept() }.getOrNull() ?: break
                val from = (player.remoteSocketAddress as InetSocketAddress).address
                if (blocked(tunnel).any { blocks(it, from) }) { player.close(); continue }
                val connId = "c${ids.incrementAndGet()}"
                tunnel.pending[connId] = player
                val out = tunnel.control
                if (out == null) { player.close(); continue }
                synchronized(out) {
                    send(out, "open") { put("conn_id", connId); put("remote_addr", from.hostAddress) }
                }
            }
        }
        return tunnel
    }

    override fun close() {
        control.close()
        tunnels.values.forEach { it.public.close() }
        sockets.forEach { runCatching { it.close() } }
    }

    companion object {
        /** A blocking rule's address bytes and prefix length, or null when it is not an address or `address/prefix`. */
        fun range(rule: String): Pair<ByteArray, Int>? {
            val text = rule.trim().substringBefore('/')
            // Literals only, never a name to look up: dotted IPv4 parsed here, IPv6 (with its colons) by the JDK.
            val bytes = when {
                text.matches(Regex("""\d{1,3}(\.\d{1,3}){3}""")) ->
                    text.split('.').map { it.toInt() }.takeIf { p -> p.all { it <= 255 } }?.map { it.toByte() }?.toByteArray()
                ':' in text && text.matches(Regex("[0-9A-Fa-f:.]+")) -> runCatching { InetAddress.getByName(text).address }.getOrNull()
                else -> null
            } ?: return null
            val bits = if ('/' in rule) rule.substringAfter('/').trim().toIntOrNull() ?: return null else bytes.size * 8
            return (bytes to bits).takeIf { bits in 0..bytes.size * 8 }
        }

        /** Whether [address] falls in [rule] (same family only). */
        fun blocks(rule: String, address: InetAddress): Boolean {
            val (net, bits) = range(rule) ?: return false
            val ip = address.address
            return ip.size == net.size && (0 until bits).all { i -> (ip[i / 8].toInt() xor net[i / 8].toInt()) and (0x80 ushr (i % 8)) == 0 }
        }

        private fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true }.start()

        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        private fun read(input: InputStream): JsonObject {
            val line = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) throw EOFException()
                if (b == '\n'.code) break
                line.write(b)
            }
            return Json.parseToJsonElement(line.toString(Charsets.UTF_8)).jsonObject
        }

        private fun send(out: OutputStream, type: String, fields: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) {
            out.write((buildJsonObject { put("type", type); fields() }.toString() + "\n").toByteArray())
            out.flush()
        }
    }
}
