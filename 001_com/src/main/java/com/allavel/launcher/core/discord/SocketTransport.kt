package com.allavel.launcher.core.discord

import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Path

/**
 * Unix transport: a domain socket opened in non-blocking mode, so [available]
 * can be answered without parking the thread in the kernel. Bytes pulled off
 * the socket but not yet [readFully] are held back and reported as [available].
 */
internal class SocketTransport(path: Path) : DiscordTransport {
    private val channel: SocketChannel =
        SocketChannel.open(StandardProtocolFamily.UNIX).apply {
            connect(UnixDomainSocketAddress.of(path))
            // Non-blocking mode is set only after connect, so connecting itself blocks.
            // Afterwards, read and write return 0 instead of waiting.
            configureBlocking(false)
        }

    /** Bytes read off the socket but not yet consumed by readFully. */
    private var pending: ByteBuffer? = null

    override fun write(bytes: ByteArray) {
        val buffer = ByteBuffer.wrap(bytes)
        var spins = 0
        while (buffer.hasRemaining()) {
            if (channel.write(buffer) == 0) {
                // Kernel buffer full - briefly wait out the consumer.
                if (++spins > 200) throw IOException("Discord IPC write stalled")
                Thread.sleep(5)
            }
        }
    }

    override fun available(): Int {
        // Leftover bytes are reported first. The socket is read only after pending is drained, so
        // buffered data is never overwritten.
        pending?.let { if (it.hasRemaining()) return it.remaining() }
        val buffer = ByteBuffer.allocate(READ_CHUNK)
        // With nothing arrived, a non-blocking read returns 0, and available then reports 0.
        val read = channel.read(buffer) // -1 means EOF
        if (read < 0) throw IOException("Discord closed the connection")
        buffer.flip()
        pending = buffer
        return buffer.remaining()
    }

    override fun readFully(target: ByteArray) {
        var offset = 0
        // nanoTime gives a monotonic deadline that is unaffected by wall-clock changes.
        val deadline = System.nanoTime() + READ_TIMEOUT_MS * 1_000_000
        while (offset < target.size) {
            if (available() == 0) {
                // The rest of the frame is still in flight.
                if (System.nanoTime() > deadline) throw IOException("Discord IPC read timed out")
                Thread.sleep(5)
                continue
            }
            // A nonzero available() means pending was just set with remaining bytes.
            val buffer = pending!!
            val n = minOf(buffer.remaining(), target.size - offset)
            buffer.get(target, offset, n)
            offset += n
        }
    }

    override fun close() = channel.close()

    private companion object {
        const val READ_CHUNK = 65544
        // This bounds the wait for the rest of one readFully call.
        const val READ_TIMEOUT_MS = 5_000L
    }
}
