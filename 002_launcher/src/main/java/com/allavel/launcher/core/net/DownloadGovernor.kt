package com.allavel.launcher.core.net

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.delay

/**
 * Regulates the instance-prefetch download: caps its speed and can hold off
 * on starting NEW files. The caller supplies the live policy, and time comes
 * from [clock]/[sleep], so the caps are testable without Android.
 *
 * No policy means unlimited; the limit is opt-in.
 */
class DownloadGovernor(
    private val policy: () -> Policy?,
    private val clock: () -> Long = System::nanoTime,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    data class Policy(
        /** Rate cap; values below [MIN_BYTES_PER_SECOND] are raised to it. */
        val bytesPerSecond: Long,
        /** Hold off starting new files. In-flight bytes finish. */
        val pauseNewFiles: Boolean = false,
    )

    // One lock for all callers, so concurrent downloads share a single rate cap rather than each
    // getting its own.
    private val lock = Any()
    // Virtual time, in [clock] nanoseconds, at which the cap next has room; every reservation
    // pushes it forward.
    private var nextFree = 0L

    /**
     * Resolves the policy, exempting the whole download scope when it was
     * started by the user (see [ForegroundDownloads]).
     */
    suspend fun current(): Policy? =
        if (coroutineContext[ForegroundDownloads] != null) null else policy()

    /** Called before starting each file; suspends while new files are paused. */
    suspend fun beforeFile() {
        // The policy is read again on each poll, so lifting the pause lets the next file start
        // within PAUSE_POLL_MS.
        while (current()?.pauseNewFiles == true) {
            sleep(PAUSE_POLL_MS)
        }
    }

    /** Called per written chunk; suspends just long enough to hold the cap. */
    suspend fun onBytes(bytes: Int) {
        // With no policy, or inside a user-started scope, chunks are never throttled.
        val p = current() ?: return
        val delayMs = reserve(bytes, p.bytesPerSecond.coerceAtLeast(MIN_BYTES_PER_SECOND))
        if (delayMs > 0) sleep(delayMs)
    }

    /**
     * Schedules a chunk on the shared virtual clock and returns how long to
     * wait, in milliseconds.
     */
    internal fun reserve(bytes: Int, bytesPerSecond: Long): Long = synchronized(lock) {
        val now = clock()
        // Never more than one window of credit: idle time doesn't let the
        // pool later move more than one second of bytes at full line rate.
        val windowNanos = 1_000_000_000L
        // After a long idle, start is now minus one second. A 32 KiB chunk at 32 KiB/s then ends
        // exactly at now, so there is no wait.
        val start = max(nextFree, now - windowNanos)
        // Example: 65,536 bytes at 32,768 B/s gives 2,000,000,000 ns, which is a 2,000 ms wait
        // when nothing is queued.
        val chunkNanos = bytes * 1_000_000_000L / bytesPerSecond
        nextFree = start + chunkNanos
        val waitNanos = nextFree - now
        (waitNanos / 1_000_000L).coerceAtLeast(0L)
    }

    companion object {
        const val PAUSE_POLL_MS = 1_000L
        /** Floor so a tiny configured cap can't stall the download entirely. */
        const val MIN_BYTES_PER_SECOND = 32L * 1024
    }
}

/**
 * Context element for downloads the user started (run `withContext(ForegroundDownloads) { ... }`):
 * [DownloadGovernor] applies no pause and no rate cap inside it.
 */
object ForegroundDownloads : CoroutineContext.Element, CoroutineContext.Key<ForegroundDownloads> {
    // Its own key: a super-constructor call cannot take the object before it exists.
    override val key: CoroutineContext.Key<*> get() = this
}
