package com.allavel.launcher.core.discord

import java.io.RandomAccessFile

/**
 * Windows transport: `RandomAccessFile` opens a named pipe like any other file.
 */
internal class PipeTransport(path: String) : DiscordTransport {
    /**
     * The pipe is opened in "rw" mode because the same handle sends requests and reads replies.
     */
    private val file = RandomAccessFile(path, "rw")

    override fun write(bytes: ByteArray) = file.write(bytes)

    // The pipe's reported length, clamped to the Int range.
    override fun available(): Int = file.length().coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

    /**
     * Blocks until target is full. It throws EOFException if the stream ends first.
     */
    override fun readFully(target: ByteArray) = file.readFully(target)

    override fun close() = file.close()
}
