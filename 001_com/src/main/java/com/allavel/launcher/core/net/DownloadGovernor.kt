package com.allavel.launcher.core.net

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay

/**
 * Throttles downloads to one shared byte rate and holds back new files while
 * the policy pauses them. Inside a [ForegroundDownloads] context neither
 * applies.
 */
internal class DownloadGovernor(
    private val policy: () -> Policy?,
    private val clock: () -> Long = System::nanoTime,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {

    data class Policy(
        val bytesPerSecond: Long,
        val pauseNewFiles: Boolean = false,
    )

    private val lock = Any()

    // When the shared stream is next free, in clock nanos.
    private var nextFree = 0L

    /** The policy in force right now; none inside the foreground scope. */
    suspend fun current(): Policy? =
        if (coroutineContext[ForegroundDownloads] != null) null else policy()

    suspend fun beforeFile() {
        var pause = current()
        // Rechecked once per poll. A null policy or a foreground context lets the file start.
        while (pause?.pauseNewFiles == true) {
            sleep(PAUSE_POLL_MS)
            pause = current()
        }
    }

    suspend fun onBytes(bytes: Int) {
        val policy = current() ?: return
        // The clamp keeps the rate at or above 32 KiB/s, so a zero or negative limit never divides
        // by zero in reserve.
        val delayMs = reserve(bytes, policy.bytesPerSecond.coerceAtLeast(MIN_BYTES_PER_SECOND))
        if (delayMs <= 0) return
        // Outside the lock: a file that owes nothing never queues behind one
        // that owes a wait.
        sleep(delayMs)
    }

    internal fun reserve(bytes: Int, bytesPerSecond: Long): Long {
        synchronized(lock) {
            val now = clock()
            // Idle time banks at most one second of credit.
            val freeAt = maxOf(nextFree, now - 1_000_000_000L)
            // Each call pushes the free time forward by this chunk's share: 64 KiB at 32 KiB/s
            // adds two seconds.
            nextFree = freeAt + bytes * 1_000_000_000L / bytesPerSecond
            return ((nextFree - now) / 1_000_000L).coerceAtLeast(0L)
        }
    }

    companion object {
        // How often a paused governor checks the policy again.
        const val PAUSE_POLL_MS = 1_000L

        // Lowest rate a limit is clamped to.
        const val MIN_BYTES_PER_SECOND = 32L * 1024L // bytes/s
    }
}
