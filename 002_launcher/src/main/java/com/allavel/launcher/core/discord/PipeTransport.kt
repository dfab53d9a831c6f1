package com.allavel.launcher.core.discord

import java.io.RandomAccessFile

/**
 * A Windows named pipe, opened as a file and read and written through
 * [RandomAccessFile].
 */
internal class PipeTransport(path: String) : DiscordTransport {
    private val file = RandomAccessFile(path, "rw")

    override fun write(bytes: ByteArray) = file.write(bytes)

    /**
     * Clamped so the Long length cannot overflow Int or go negative.
     */
    override fun available(): Int =
        file.length().coerceIn(0, Int.MAX_VALUE.toLong()).toInt()

    override fun readFully(target: ByteArray) = file.readFully(target)

    override fun close() = file.close()
}
