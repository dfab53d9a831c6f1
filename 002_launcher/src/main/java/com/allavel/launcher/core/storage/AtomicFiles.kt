package com.allavel.launcher.core.storage

import java.nio.file.AccessDeniedException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import org.slf4j.LoggerFactory

/** Writes a file by replacing its target as one step, never leaving it half-written. */
object AtomicFiles {
    private val log = LoggerFactory.getLogger(AtomicFiles::class.java)

    /** A few tries, with pauses that grow with each attempt. */
    private const val MOVE_ATTEMPTS = 5
    private const val MOVE_RETRY_MS = 40L

    /**
     * Moves [tmp] onto [target], replacing it. Tries an atomic rename first,
     * falling back to a plain replace when a filesystem rejects it.
     *
     * The replace can be denied while another thread or process is using the
     * target, so the move is retried rather than discarded; only a file that
     * stays locked past the retries is an error, and the temporary file is removed
     * so it never lingers beside the target.
     */
    fun replace(tmp: Path, target: Path) {
        repeat(MOVE_ATTEMPTS) { attempt ->
            try {
                try {
                    // The atomic rename is what keeps readers from ever seeing a partial target.
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } catch (e: AtomicMoveNotSupportedException) {
                    // This fallback is not guaranteed atomic.
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
                }
                return
            } catch (e: AccessDeniedException) {
                // After the fifth failure, tmp is removed and the last error is rethrown.
                if (attempt == MOVE_ATTEMPTS - 1) {
                    runCatching { Files.deleteIfExists(tmp) }
                    throw e
                }
                log.debug("{} is busy (attempt {}/{}); retrying", target, attempt + 1, MOVE_ATTEMPTS)
                // Waits are 40, 80, 120 and 160 ms, 400 ms in all. There is no wait after the last
                // attempt.
                Thread.sleep(MOVE_RETRY_MS * (attempt + 1))
            }
        }
    }
}
