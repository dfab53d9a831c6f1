package com.allavel.launcher.core.discord

import java.io.Closeable

/**
 * A platform byte pipe to the Discord client's local IPC socket: a Unix domain
 * socket or a named pipe on Windows. The RPC protocol on top is identical
 * either way.
 *
 * Reads are split into a peek ([available]) and a fetch ([readFully]), so a
 * caller can check for readable bytes before pulling them.
 */
interface DiscordTransport : Closeable {
    /**
     * The implementations here write every byte before returning, or throw.
     */
    fun write(bytes: ByteArray)

    /** Number of bytes that can currently be read. */
    fun available(): Int

    /**
     * Fills all of target or throws. Frame decoding relies on getting exact header and body
     * lengths.
     */
    fun readFully(target: ByteArray)
}
