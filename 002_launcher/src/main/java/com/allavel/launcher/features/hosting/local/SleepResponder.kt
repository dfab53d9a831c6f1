package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.features.servers.protocol.McPackets
import com.allavel.launcher.features.servers.protocol.VarInt
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.slf4j.LoggerFactory

/**
 * Stands in for the server while nobody is connected: answers status pings with
 * a placeholder MOTD and any login by waking the real server.
 */
class SleepResponder(
    private val port: Int,
    private val motd: String,
    private val maxPlayers: Int,
    private val sleepingLine: String,
    private val wakingText: String,
    private val onWake: () -> Unit,
) : AutoCloseable {
    private val log = LoggerFactory.getLogger(SleepResponder::class.java)
    private val active = AtomicInteger()

    @Volatile private var socket: ServerSocket? = null

    @Volatile private var woken = false

    fun start(): SleepResponder {
        val listener = ServerSocket()
        // Set before bind so the port can be reused while earlier connections still linger in
        // TIME_WAIT.
        listener.reuseAddress = true
        listener.bind(InetSocketAddress(port))
        socket = listener
        thread(isDaemon = true, name = "server-sleep-$port") {
            while (!listener.isClosed) {
                val connection =
                    try {
                        listener.accept()
                    } catch (_: SocketException) {
                        return@thread
                    } catch (exception: IOException) {
                        log.debug("sleep accept: {}", exception.toString())
                        continue
                    }
                // Incrementing before checking makes the count and the limit check one atomic
                // step. A rejected connection undoes its own increment and is closed without a
                // reply.
                if (active.incrementAndGet() > MAX_CONNECTIONS) {
                    active.decrementAndGet()
                    runCatching { connection.close() }
                    continue
                }
                thread(isDaemon = true, name = "server-sleep-conn") {
                    try {
                        connection.use { answer(it) }
                    } catch (exception: IOException) {
                        log.debug("sleep answer: {}", exception.toString())
                    } finally {
                        // Runs even when answering fails, so a broken connection still frees its
                        // slot.
                        active.decrementAndGet()
                    }
                }
            }
        }
        return this
    }

    fun isOpen(): Boolean = socket?.let { !it.isClosed } ?: false

    override fun close() {
        runCatching { socket?.close() }
        socket = null
    }

    private fun answer(connection: Socket) {
        // Bounds every read so a silent visitor cannot hold the thread.
        connection.soTimeout = 5000
        val input = BufferedInputStream(connection.getInputStream(), 8 * 1024)
        val output = connection.outputStream
        val (handshakeId, handshake) = McPackets.readPacket(input)
        if (handshakeId != 0x00) return
        val handshakeInput = ByteArrayInputStream(handshake)
        // Handshake order: protocol VarInt, host string, two-byte port, then the next-state
        // VarInt.
        val protocol = VarInt.read(handshakeInput)
        McPackets.readString(handshakeInput, 1024) // host
        handshakeInput.skip(2) // port
        when (VarInt.read(handshakeInput)) {
            1 -> { // status
                val (requestId, _) = McPackets.readPacket(input)
                if (requestId != 0x00) return
                // Echoing the client's own protocol number keeps the client from reporting a
                // version mismatch.
                output.write(McPackets.frame(0x00, string(statusJson(protocol))))
                output.flush()
                // The ping is optional because a client may hang up after reading the status.
                val (pingId, ping) = runCatching { McPackets.readPacket(input) }.getOrNull() ?: return
                if (pingId == 0x01) {
                    // The pong must carry exactly eight bytes. copyOf pads a short payload with
                    // zeros and cuts a long one.
                    output.write(McPackets.frame(0x01, ping.copyOf(8)))
                    output.flush()
                }
            }
            2, 3 -> { // login or transfer
                val disconnect =
                    buildJsonObject { put("text", wakingText) }.toString()
                output.write(McPackets.frame(0x00, string(disconnect)))
                output.flush()
                // The disconnect message is flushed first so the visitor sees it before the server
                // wakes.
                wake()
            }
        }
    }

    private fun wake() {
        // Wakes only once, however many players knock.
        synchronized(this) {
            if (woken) return
            woken = true
        }
        log.info("A player is joining the sleeping server on port {}: waking it", port)
        // Closing the listener before onWake releases the port, and later pings no longer reach
        // this responder.
        close()
        onWake()
    }

    internal fun statusJson(protocol: Int): String =
        buildJsonObject {
            putJsonObject("version") {
                put("name", "Sleeping")
                put("protocol", protocol)
            }
            putJsonObject("players") {
                put("max", maxPlayers)
                put("online", 0)
                // `[]` stays an array even when empty.
                putJsonArray("sample") {}
            }
            putJsonObject("description") {
                put("text", "")
                putJsonArray("extra") {
                    // Only the first MOTD line is kept. The newline puts sleepingLine on the
                    // second line.
                    addJsonObject { put("text", MotdText.lines(motd).first() + "\n") }
                    addJsonObject {
                        put("text", sleepingLine)
                        put("color", "gray")
                        put("italic", JsonPrimitive(true))
                    }
                }
            }
        }.toString()

    private fun string(value: String): ByteArray {
        val buffer = ByteArrayOutputStream()
        McPackets.writeString(buffer, value)
        return buffer.toByteArray()
    }

    companion object {
        /** Bounded so a flood of one-off connections cannot exhaust threads. */
        const val MAX_CONNECTIONS = 32

        /** Handshake `nextState` values for a login and a transfer. */
        private const val LOGIN = 2
        private const val TRANSFER = 3
    }
}
