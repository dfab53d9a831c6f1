/*
 * Runs a loopback TCP endpoint that authenticates a game through a nonce-and-proof exchange over
 * newline-delimited JSON, then passes its requests to a BridgeHandler. Control runs from start to
 * acceptLoop on a daemon thread, then to one thread per socket that calls handshake and, if that
 * returns a connection, serve until EOF, a limit or close. serve checks each line against the
 * bad-line, message, rate and in-flight limits before running handler.handle on the scope, and
 * replies carry the request id. The accept thread, connection threads and close share active,
 * closed, pending and failures; active is claimed and cleared under this object's monitor.
 */
package com.allavel.launcher.features.ingame

import com.allavel.launcher.core.net.launcherJson

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.slf4j.LoggerFactory

/**
 * The loopback TCP server the game connects to. One live connection at a
 * time; a new one is accepted once the previous one has closed. Every
 * accepted socket gets its own thread for the handshake and reads, and each
 * request is handled in a coroutine on [scope], so replies are sent as the
 * ops complete and concurrent requests are fine.
 */
class GameBridgeServer(
    /** The launch's bridge secret; checked with [BridgeProtocol.validNonce]. */
    private val token: String,
    private val handler: BridgeHandler,
    /** Scope that outlives any one connection; handler coroutines run here. */
    private val scope: CoroutineScope,
    private val limits: BridgeLimits = BridgeLimits(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) : AutoCloseable {

    private val log = LoggerFactory.getLogger(GameBridgeServer::class.java)

    // Port 0 lets the OS pick a free port, 16 is the backlog, and binding to the loopback address
    // keeps the listener off external interfaces.
    private val server: ServerSocket = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
    // Counts sockets accepted but not yet through handshake; acceptLoop increments it and the
    // connection thread's finally decrements it, which bounds concurrent handshakes.
    private val pending = AtomicInteger(0)
    private val failures = AtomicInteger(0)
    // Runs the handshake deadline tasks. After close shuts it down, schedule throws, and the
    // connection thread's catch closes that socket.
    private val watchdog = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "allavel-bridge-watchdog").apply { isDaemon = true }
    }

    // Volatile so acceptLoop's unlocked check sees attach and detach made by connection threads.
    @Volatile private var active: BridgeConnection? = null
    @Volatile private var closed = false

    /** The loopback port the game dials. */
    val port: Int get() = server.localPort

    /** Auth failures observed. */
    val authFailures: Int get() = failures.get()

    /** The live connection, if a game is attached. */
    val connection: BridgeConnection? get() = active

    init {
        // Runs after the server socket above is already bound; an invalid token makes the
        // constructor throw IllegalArgumentException.
        require(BridgeProtocol.validNonce(token)) {
            "bridge token must be 32 random bytes in base64url"
        }
    }

    /** Start accepting in the background. Returns `this` for chaining. */
    fun start(): GameBridgeServer {
        thread(isDaemon = true, name = "allavel-bridge-accept-$port") { acceptLoop() }
        return this
    }

    override fun close() {
        // Set before closing the socket so the accept and serve loops see it once they are
        // unblocked.
        closed = true
        // Closing the server socket makes a blocked accept throw, which ends acceptLoop.
        runCatching { server.close() }
        active?.close()
        watchdog.shutdownNow()
    }

    // ---- accept / auth -------------------------------------------------

    private fun acceptLoop() {
        while (!closed) {
            val socket = try {
                // Blocks until a client dials or the server socket is closed.
                server.accept()
            } catch (e: IOException) {
                return // closed
            }
            // Single live connection: refuse a second one while attached.
            if (active?.isOpen == true) {
                // Refused without any reply.
                runCatching { socket.close() }
                continue
            }
            // Increment first, then compare: with a limit of 4, a fifth concurrent socket sees 5 >
            // 4, undoes its increment and is closed.
            if (pending.incrementAndGet() > limits.maxPendingHandshakes) {
                pending.decrementAndGet()
                runCatching { socket.close() }
                continue
            }
            // handshake and then serve both run on this thread, so it stays busy for the whole
            // life of the connection.
            thread(isDaemon = true, name = "allavel-bridge-conn-$port") {
                var conn: BridgeConnection? = null
                try {
                    conn = handshake(socket)
                } catch (e: Exception) {
                    runCatching { socket.close() }
                } finally {
                    // Released before serve, so an attached connection no longer counts as
                    // pending.
                    pending.decrementAndGet()
                }
                if (conn != null) serve(socket, conn)
            }
        }
    }

    private fun recordFailure(reason: String) {
        failures.incrementAndGet()
        log.warn("Bridge handshake refused on port {}: {}", port, reason)
    }

    /** Runs the handshake; returns an attached connection or null on failure. */
    private fun handshake(socket: Socket): BridgeConnection? {
        // Lets fail report the deadline instead of the read error caused when the watchdog closes
        // the socket.
        val timedOut = AtomicBoolean(false)
        // Bounds the whole handshake; soTimeout below only bounds each single read.
        val deadline = watchdog.schedule({
            timedOut.set(true)
            runCatching { socket.close() }
        }, limits.handshakeDeadlineMs, TimeUnit.MILLISECONDS)
        try {
            // soTimeout 0 means wait forever, so a 0 ms deadline is raised to 1 to keep reads
            // bounded.
            socket.soTimeout = limits.handshakeDeadlineMs.toInt().coerceAtLeast(1)
            socket.tcpNoDelay = true
            val input = BufferedInputStream(socket.getInputStream())

            // Probe writer for the pre-handshake messages. The real
            // BridgeConnection is created only once the proof verifies below.
            val probe = BridgeConnectionProbe(socket)

            fun fail(reason: String): BridgeConnection? {
                recordFailure(if (timedOut.get()) "handshake deadline passed" else reason)
                // Generic reply — don't leak *why* authentication failed.
                probe.send(buildJsonObject {
                    put("type", "error")
                    put("error", "auth_failed")
                })
                runCatching { socket.close() }
                return null
            }

            // A read timeout, a close mid-line or LineTooLong arrive as IOException; null means
            // EOF before any byte.
            val hello = try {
                readObject(input)
            } catch (e: IOException) {
                return fail("no hello (${e.message})")
            } ?: return fail("closed before hello")
            val gameNonce = (hello["nonce"] as? JsonPrimitive)?.content
            // The key set must match exactly, so a missing or extra key fails, and str requires
            // type to be a JSON string.
            if (hello.keys != setOf("type", "v", "nonce") ||
                hello.str("type") != "hello" || !BridgeProtocol.validNonce(gameNonce)
            ) {
                return fail("malformed hello")
            }
            // Compared by primitive content, so both 1 and "1" pass while 1.0 gives "1.0" and
            // fails.
            if ((hello["v"] as? JsonPrimitive)?.content != "1") return fail("unsupported protocol version")

            // A fresh launcher nonce per handshake. launcherProof takes the game nonce first, and
            // the expected gameProof takes the same two nonces in the other order.
            val launcherNonce = BridgeProtocol.randomToken()
            probe.send(buildJsonObject {
                put("type", "challenge")
                put("v", 1)
                put("nonce", launcherNonce)
                put("proof", BridgeProtocol.launcherProof(token, gameNonce!!, launcherNonce))
            })

            val auth = try {
                readObject(input)
            } catch (e: IOException) {
                return fail("no auth (${e.message})")
            } ?: return fail("closed before auth")
            // auth.str returns null when proof is missing or not a string, and that null goes to
            // matches as the proof to compare.
            if (auth.keys != setOf("type", "proof") || auth.str("type") != "auth" ||
                !BridgeProtocol.matches(
                    BridgeProtocol.gameProof(token, launcherNonce, gameNonce),
                    auth.str("proof"),
                )
            ) {
                return fail("wrong proof")
            }

            // cancel returns false once the watchdog task has started, so a deadline that fires
            // after the proof is checked still fails.
            if (!deadline.cancel(false) || timedOut.get()) return fail("handshake deadline passed")

            // Atomically claim the single live-connection slot; a late-attaching
            // client is dropped WITHOUT constructing a BridgeConnection here.
            val conn = synchronized(this) {
                // Also refuses once close has run, so nothing attaches after shutdown.
                if (active?.isOpen == true || closed) {
                    runCatching { socket.close() }
                    // This path skips recordFailure and sends no error, so it is not counted as an
                    // auth failure.
                    return null
                }
                BridgeConnection(socket).also { active = it }
            }
            // From here reads wait indefinitely, because an attached game may stay idle.
            socket.soTimeout = 0
            conn.send(buildJsonObject {
                // Keys from handler.ready are copied first; type and v are put afterwards and
                // replace any such keys it returned.
                for ((k, v) in handler.ready()) if (k != "type") put(k, v)
                put("type", "ready")
                put("v", 1)
            })
            log.info("Game connected to the bridge on port {}", port)
            return conn
        } finally {
            // Runs on every exit, including exceptions, so a late watchdog cannot close a socket
            // that attached or already failed.
            deadline.cancel(false)
        }
    }

    // ---- serve ---------------------------------------------------------

    private fun serve(socket: Socket, conn: BridgeConnection) {
        val input = BufferedInputStream(socket.getInputStream())
        // One limiter per connection, so its counts start over on each reconnect.
        val limiter = BridgeRateLimiter(limits, clock)
        // inFlight is shared with the handler coroutines; bad and messages are touched only by
        // this thread.
        val inFlight = AtomicInteger(0)
        var bad = 0
        var messages = 0

        // A failing hook is logged and the connection stays up.
        runCatching { handler.connected(conn) }
            .onFailure { log.warn("Bridge connected hook failed", it) }

        try {
            while (!closed && conn.isOpen) {
                val line = try {
                    readLine(input, 4096)
                } catch (_: LineTooLong) {
                    log.warn("Bridge: game sent a line over {} bytes; closing", 4096)
                    break
                } ?: break // EOF
                // Counts every line, including bad and rejected ones; with a cap of 1000, the
                // 1001st line closes the connection.
                if (++messages > limits.maxMessagesPerConnection) {
                    log.warn("Bridge: message cap reached; closing")
                    break
                }

                // Parse defensively: a malformed or non-object line is a bad
                // request, never a crash.
                val parsed = runCatching { launcherJson.parseToJsonElement(line) as? JsonObject }.getOrNull()
                val req = try {
                    // An Invalid with a null id produces an error reply with no id field.
                    if (parsed == null) throw BridgeProtocol.Invalid(null, "bad_request", "not a JSON object")
                    BridgeProtocol.parseRequest(parsed)
                } catch (e: BridgeProtocol.Invalid) {
                    conn.send(errorReply(e.id, e.code, e.message))
                    // Only unparseable requests count here; rate-limited and busy replies do not.
                    if (++bad > limits.maxBadLines) {
                        log.warn("Bridge: too many bad requests; closing")
                        break
                    }
                    continue
                }

                // Checked before an in-flight slot is taken, so a rejected request never holds
                // one.
                if (!limiter.allow(req.op)) {
                    conn.send(errorReply(req.id, "rate_limited", "too many requests"))
                    continue
                }
                if (inFlight.incrementAndGet() > limits.maxInFlight) {
                    inFlight.decrementAndGet()
                    conn.send(errorReply(req.id, "busy", "too many requests at once"))
                    continue
                }

                // The loop keeps reading without waiting, so replies can go out in a different
                // order than requests; the game matches them by id.
                scope.launch {
                    try {
                        val payload = handler.handle(req, conn)
                        conn.send(buildJsonObject {
                            // A null payload counts as empty; reserved keys are dropped so the
                            // envelope fields below cannot be overridden.
                            for ((k, v) in payload.orEmpty()) if (k !in RESERVED) put(k, v)
                            put("type", "reply")
                            put("id", req.id)
                            put("ok", true)
                        })
                    } catch (e: BridgeError) {
                        conn.send(errorReply(req.id, e.code, e.message ?: ""))
                    } catch (e: CancellationException) {
                        conn.send(errorReply(req.id, "cancelled", "cancelled"))
                        // Rethrown so the coroutine still ends as cancelled after the game is
                        // told.
                        throw e
                    } catch (e: Exception) {
                        log.warn("Bridge op {} failed", req.op, e)
                        conn.send(errorReply(req.id, "internal_error", e.message ?: e.javaClass.simpleName))
                    } finally {
                        // Runs on success, error and cancellation, so the slot is always returned.
                        inFlight.decrementAndGet()
                    }
                }
            }
        } catch (_: SocketException) {
            // socket closed raced with a read — treat as disconnect
        } finally {
            conn.closeAfterFlush() // flush queued replies first
            // Identity check under the same lock as the claim, so only this connection's own slot
            // is cleared.
            synchronized(this) { if (active === conn) active = null }
            runCatching { handler.disconnected(conn) }
                .onFailure { log.warn("Bridge disconnected hook failed", it) }
            log.info("Game disconnected from the bridge on port {}", port)
        }
    }

    // ---- io ------------------------------------------------------------

    /** Read one JSON object line (null on EOF). Bounded at 4096 bytes. */
    private fun readObject(input: InputStream): JsonObject? {
        val line = readLine(input, 4096) ?: return null
        // A line that is not a JSON object becomes an empty object, which then fails the exact
        // key-set checks as a malformed message.
        return runCatching { launcherJson.parseToJsonElement(line) as? JsonObject }.getOrNull()
            ?: JsonObject(emptyMap()) // unparseable → fails the checks above
    }

    /** null = EOF; throws [LineTooLong] when [max] bytes pass with no newline. */
    private fun readLine(input: InputStream, max: Int): String? {
        val buffer = ByteArrayOutputStream(256)
        while (true) {
            // One byte per call; the buffered stream keeps these reads cheap.
            val b = input.read()
            // EOF before any byte is a clean end; EOF after some bytes of a line is an error.
            if (b < 0) return if (buffer.size() == 0) null else throw IOException("connection closed mid-line")
            // Decoded only once the line is complete, so multibyte UTF-8 characters are never
            // split, and a trailing CR from CRLF is dropped.
            if (b == '\n'.code) return buffer.toString(Charsets.UTF_8).removeSuffix("\r")
            // Checked before the write: with max 4096, exactly 4096 bytes followed by a newline
            // are accepted, and a 4097th byte that is not a newline throws.
            if (buffer.size() >= max) throw LineTooLong()
            buffer.write(b)
        }
    }

    // An IOException subtype, so handshake's catch treats an overlong hello or auth as a failed
    // read.
    private class LineTooLong : IOException()

    /**
     * A minimal pre-handshake writer that owns only the socket; write errors
     * are ignored.
     */
    private class BridgeConnectionProbe(private val socket: Socket) {
        fun send(message: JsonObject) {
            runCatching {
                val out = socket.getOutputStream()
                // Each message is written as one JSON line and flushed right away.
                out.write((message.toString() + "\n").toByteArray(Charsets.UTF_8))
                out.flush()
            }
        }
    }

    companion object {
        // Payload keys a reply may not set — they frame the envelope.
        private val RESERVED = setOf("type", "id", "ok", "error", "message")

        /**
         * The message is cut to 300 characters, and id is left out when the request could not be
         * identified.
         */
        fun errorReply(id: Int?, code: String, message: String): JsonObject = buildJsonObject {
            put("type", "reply")
            if (id != null) put("id", id)
            put("ok", false)
            put("error", code)
            put("message", message.take(300))
        }

        /**
         * Returns null for a missing key, a JSON null or a non-string primitive, so "type": 1 does
         * not count as a type.
         */
        private fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
