package com.allavel.launcher.core.discord

import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Path

/**
 * A Unix domain socket, used on systems other than Windows.
 */
internal class SocketTransport(path: Path) : DiscordTransport {
    private val channel = SocketChannel.open(StandardProtocolFamily.UNIX).apply {
        connect(UnixDomainSocketAddress.of(path))
        // Non-blocking so available() can poll instead of parking inside a read.
        configureBlocking(false)
    }

    /**
     * Bytes read from the channel but not yet consumed by [readFully].
     */
    private var pending: ByteBuffer? = null

    override fun write(bytes: ByteArray) {
        val buffer = ByteBuffer.wrap(bytes)
        // On a non-blocking channel one write() takes what fits and returns; the
        // rest has to be pushed through in a loop.
        var stalls = 0
        while (buffer.hasRemaining()) {
            val written = channel.write(buffer)
            if (written == 0) {
                // The counter never resets, so 200 zero-byte writes in total, about 1 s of
                // sleeping, abort the write.
                if (++stalls > 200) throw java.io.IOException("Discord IPC write stalled")
                Thread.sleep(5)
            }
        }
    }

    override fun available(): Int {
        // Unconsumed bytes are reported first, so a new read never discards them.
        pending?.let { if (it.hasRemaining()) return it.remaining() }

        // Room for one 8-byte header plus 64 KiB of payload per read.
        val scratch = ByteBuffer.allocate(64 * 1024 + 8)
        val read = channel.read(scratch)
        // A negative count means end of stream: Discord has hung up.
        if (read < 0) throw IOException("Discord closed the connection")
        // Switches the buffer from filling to draining.
        scratch.flip()
        pending = scratch
        // Zero when nothing has arrived, since the non-blocking read returns immediately.
        return scratch.remaining()
    }

    override fun readFully(target: ByteArray) {
        var filled = 0
        // Give the rest of the data up to five seconds to arrive.
        val deadline = System.nanoTime() + 5_000_000_000L
        while (filled < target.size) {
            if (available() == 0) {
                if (System.nanoTime() > deadline) throw java.io.IOException("Discord IPC read timed out")
                Thread.sleep(5)
                continue
            }
            // A non-zero available() has just left pending holding unread bytes, so it is not null
            // here.
            val buffer = pending!!
            val take = minOf(buffer.remaining(), target.size - filled)
            buffer.get(target, filled, take)
            filled += take
        }
    }

    override fun close() = channel.close()
}
