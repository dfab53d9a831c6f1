package com.allavel.launcher.core.storage

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Streams at most [remaining] bytes from [input], then reports end-of-stream —
 * the decompression-bomb guard. A caller needing "this entry was larger than
 * the cap" (erroring instead of silently truncating) passes an [overflow] hook,
 * invoked when a read is attempted at the limit; it must throw.
 */
class BoundedInputStream(
    input: InputStream,
    remaining: Long,
    private val closeInput: Boolean = true,
    private val overflow: (() -> Nothing)? = null,
) : FilterInputStream(input) {

    /** Bytes still readable before the bound. */
    var remaining: Long = remaining
        private set

    private fun limit(): Int {
        // A hook throws, so the -1 is returned only when there is none.
        overflow?.invoke()
        return -1
    }

    override fun read(): Int {
        if (remaining <= 0) return limit()
        val value = super.read()
        if (value >= 0) remaining--
        return value
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // A zero-length read returns 0 even at the limit, as InputStream requires, without calling
        // the overflow hook.
        if (len == 0) return 0
        if (remaining <= 0) return limit()
        // The clamp never exceeds len, so the Int conversion cannot overflow.
        val read = super.read(b, off, minOf(len.toLong(), remaining).toInt())
        if (read > 0) remaining -= read
        return read
    }

    override fun skip(n: Long): Long {
        // skip stops at the bound and never calls the overflow hook.
        val skipped = super.skip(minOf(n, remaining))
        remaining -= skipped
        return skipped
    }

    override fun available(): Int = minOf(super.available().toLong(), remaining).toInt()

    override fun close() {
        // closeInput = false lets a caller wrap a shared stream without closing it.
        if (closeInput) super.close()
    }

    /**
     * reset would rewind the underlying stream but not remaining.
     */
    override fun markSupported(): Boolean = false
}
