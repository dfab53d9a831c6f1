package com.allavel.launcher.features.ingame

import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One mod-handler session over a socket.
 * [push] is non-blocking — it enqueues to a bounded outbox drained by a writer
 * thread, so a stuck mod can throttle nobody; overflow drops the connection.
 */
class BridgeConnection internal constructor(
    private val socket: Socket,
    queueSize: Int = 256,
) {
    private val queue = ArrayBlockingQueue<ByteArray>(queueSize)
    private val closed = AtomicBoolean(false)
    private val draining = AtomicBoolean(false)

    private val writer: Thread =
        thread(isDaemon = true, name = "allavel-bridge-writer") {
            try {
                val out = socket.getOutputStream()
                while (!closed.get()) {
                    // Normally we block so an idle connection costs nothing. While
                    // draining, an empty queue ends the loop.
                    val bytes = if (draining.get()) queue.poll() else queue.poll(1, TimeUnit.SECONDS)
                    if (bytes == null) {
                        // A timeout with no data loops back to recheck closed. While draining, an
                        // empty queue means every frame is flushed.
                        if (draining.get()) break else continue
                    }
                    // Empty arrays are only the closeAfterFlush sentinel. Real frames always end
                    // in a newline, so nothing real is skipped.
                    if (bytes.isNotEmpty()) {
                        out.write(bytes)
                        out.flush()
                    }
                }
            } catch (_: Exception) {
                // The peer went away or the socket was closed; fall through to close.
            }
            // Any writer exit closes the connection, so after a failed write isOpen turns false
            // and later sends are dropped.
            close()
        }

    /** True while the connection is still open. */
    val isOpen: Boolean get() = !closed.get() && !socket.isClosed

    /**
     * Pushes a launcher-originated event to the mod. [data] is merged first, so a
     * payload cannot override `type` or `event`.
     */
    fun push(
        name: String,
        data: JsonObject = JsonObject(emptyMap()),
    ) {
        val message =
            buildJsonObject {
                for ((key, value) in data) {
                    if (key != "type" && key != "event") put(key, value)
                }
                put("type", "event")
                put("event", name)
            }
        send(message)
    }

    /**
     * Enqueues a pre-built launcher-originated message. A full outbox drops the connection.
     */
    internal fun send(message: JsonObject) {
        if (!isOpen) return
        // One JSON object per line. The compact toString output contains no raw newline, so each
        // frame is exactly one line.
        val bytes = (message.toString() + "\n").toByteArray(Charsets.UTF_8)
        if (!queue.offer(bytes)) close() // outbox overflow -> drop the (stuck) mod
    }

    /** Closes the socket and stops the writer. Idempotent. */
    internal fun close() {
        if (closed.compareAndSet(false, true)) {
            try {
                socket.close()
            } catch (_: Throwable) {
            }
        }
        // The writer calls close on its own exit and must not interrupt itself. Other callers
        // interrupt it to break out of a blocking poll.
        if (Thread.currentThread() !== writer) writer.interrupt()
    }

    /**
     * Wakes the writer with an empty sentinel, waits (bounded) until it has
     * flushed the queued frames to the socket, then closes. The timeout bounds a
     * stalled socket write (whose error is an `Exception` the writer's
     * catch-all absorbs) so a wedged mod cannot block the caller. Idempotent.
     */
    internal fun closeAfterFlush(timeoutMs: Long = 2_000) {
        if (closed.get()) return
        // Set before waking the writer so it stops blocking on an empty queue and
        // exits once the queue is empty.
        draining.set(true)
        // If the queue is full this offer fails, but the writer is not blocked on empty and still
        // drains.
        queue.offer(ByteArray(0)) // sentinel: wakes a writer blocked on an empty queue
        writer.join(timeoutMs) // returns early once the writer has finished
        close()
    }
}
