/*
 * Stands in on a port while the real server sleeps: start binds a listening socket and runs an
 * accept loop on a daemon thread, which hands each client to its own daemon thread running answer.
 * answer reads the handshake and branches on its next-state value: status requests get the
 * statusJson reply and an echoed ping, while login or transfer requests get a text reply and call
 * wake. wake acts at most once, closing the listening socket so the accept loop ends, then calling
 * onWake. The active counter is shared by the accept loop and the connection threads to cap
 * concurrent clients at MAX_CONNECTIONS.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.features.servers.protocol.McPackets
import com.allavel.launcher.features.servers.protocol.VarInt
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.io.use
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The status responder for a sleeping server.
 *
 * It answers status pings with the real server's first MOTD line, followed by
 * a gray italic [sleepingLine], and no favicon.
 *
 * As soon as a player starts a login or transfer handshake, the responder
 * replies with [wakingText], wakes the server via [onWake] and closes,
 * freeing the port for the real server.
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

    /** Starts accepting in the background. */
    fun start(): SleepResponder {
        val s = ServerSocket().apply {
            // Set before bind, because the option only takes effect if it is applied before
            // binding.
            reuseAddress = true
            bind(InetSocketAddress(port))
        }
        socket = s
        thread(name = "server-sleep-$port", isDaemon = true) {
            while (!s.isClosed) {
                val client = try {
                    s.accept()
                } catch (_: SocketException) {
                    return@thread // closed
                } catch (e: IOException) {
                    log.debug("sleep accept: {}", e.toString()); continue
                }
                // The counter is incremented first and then checked: with 32 active, a 33rd client
                // sees 33 > 32, undoes its increment and is dropped.
                if (active.incrementAndGet() > MAX_CONNECTIONS) {
                    active.decrementAndGet(); runCatching { client.close() }; continue
                }
                thread(name = "server-sleep-conn", isDaemon = true) {
                    try {
                        client.use { answer(it) }
                    } catch (e: IOException) {
                        log.debug("sleep answer: {}", e.toString())
                    } finally {
                        // Runs on every exit path, so a client's slot is released even when answer
                        // throws.
                        active.decrementAndGet()
                    }
                }
            }
        }
        return this
    }

    /**
     * False both before start and after close, since a null socket does not compare equal to
     * false.
     */
    val isOpen: Boolean get() = socket?.isClosed == false

    override fun close() {
        runCatching { socket?.close() }
        socket = null
    }

    private fun answer(c: Socket) {
        // Reads that wait longer than 5 seconds throw SocketTimeoutException, an IOException the
        // connection thread logs, so a silent client cannot hold a slot.
        c.soTimeout = 5_000
        val input = c.getInputStream().buffered()
        val out = c.getOutputStream()

        val (id, body) = McPackets.readPacket(input)
        if (id != 0x00) return
        val hs = ByteArrayInputStream(body)
        val protocol = VarInt.read(hs)
        // The handshake body is read in order: the protocol VarInt, the server address string (at
        // most 1024), two port bytes that are skipped, and the next-state VarInt.
        McPackets.readString(hs, 1024)
        hs.skip(2)
        when (VarInt.read(hs)) {
            1 -> { // status
                val (reqId, _) = McPackets.readPacket(input)
                if (reqId != 0x00) return
                out.write(McPackets.frame(0x00, string(statusJson(protocol))))
                out.flush()
                // And a ping, if given.
                val pong = runCatching { McPackets.readPacket(input) }.getOrNull() ?: return
                val (pid, pbody) = pong
                if (pid == 0x01) {
                    // copyOf(8) truncates the payload or pads it with zeros to exactly eight
                    // bytes.
                    out.write(McPackets.frame(0x01, pbody.copyOf(8)))
                    out.flush()
                }
            }
            2, 3 -> { // login / transfer: a player approaches, wake the server
                // In the login state packet 0x00 is a disconnect, so the player sees wakingText
                // and is dropped.
                out.write(McPackets.frame(0x00, string(buildJsonObject { put("text", wakingText) }.toString())))
                out.flush()
                wake()
            }
            else -> return
        }
    }

    private fun wake() {
        // The check and the set happen together under the lock, so concurrent handshakes trigger
        // only one wake.
        synchronized(this) {
            if (woken) return
            woken = true
        }
        log.info("A player is joining the sleeping server on port {}: waking it", port)
        // The port is closed before onWake runs, so it is already free when the real server needs
        // it.
        close()
        onWake()
    }

    internal fun statusJson(protocol: Int): String = buildJsonObject {
        putJsonObject("version") {
            put("name", "Sleeping")
            put("protocol", protocol)
        }
        putJsonObject("players") {
            put("max", maxPlayers)
            put("online", 0)
            putJsonArray("sample") {}
        }
        putJsonObject("description") {
            put("text", "")
            putJsonArray("extra") {
                // The trailing newline puts sleepingLine on the second MOTD line.
                addJsonObject { put("text", MotdText.lines(motd).first + "\n") }
                addJsonObject {
                    put("text", sleepingLine)
                    put("color", "gray")
                    put("italic", JsonPrimitive(true))
                }
            }
        }
    }.toString()

    private fun string(value: String): ByteArray =
        ByteArrayOutputStream().also { McPackets.writeString(it, value) }.toByteArray()

    companion object {
        const val MAX_CONNECTIONS = 32
        private const val LOGIN = 2
        private const val TRANSFER = 3
    }
}
