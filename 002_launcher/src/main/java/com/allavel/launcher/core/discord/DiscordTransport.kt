package com.allavel.launcher.core.discord

import java.io.Closeable

/**
 * The byte stream underneath Discord's IPC. On Windows it is a named pipe;
 * elsewhere it is a Unix domain socket.
 */
internal interface DiscordTransport : Closeable {
    /** Writes [bytes] to the peer in full. */
    fun write(bytes: ByteArray)

    /** Number of bytes that can be read without blocking. */
    fun available(): Int

    /** Fills [target] from the peer, blocking until all of it has arrived. */
    fun readFully(target: ByteArray)
}
