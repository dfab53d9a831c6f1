package com.allavel.launcher.core.platform

import java.util.concurrent.TimeUnit

/**
 * What a short-lived helper process printed, with the exit code when it exited in time.
 *
 * A null [exitCode] means the process was still running at the deadline: it has already been
 * destroyed (with its descendants), so this is a deadline miss, not a crash.
 */
data class ProcessOutput(val exitCode: Int?, val output: String) {
    /**
     * A nonzero exit code still counts as finished in time.
     */
    val timedOut: Boolean get() = exitCode == null

    companion object {
        /** Cap on what's retained from a helper's output. The reader keeps draining past the cap, it just
         *  stops storing, so the helper can still exit. */
        const val MAX_CHARS = 1_048_576

        /**
         * Wait up to [timeout] for [process], then destroy it, returning whatever it printed.
         *
         * Meant for short-lived utility helpers such as `reg`: exceeding the deadline kills the helper
         * rather than waiting forever. A timed-out process yields a null exit code.
         *
         * @throws InterruptedException if the calling thread is interrupted while waiting; the child is
         *   destroyed first, then the exception propagates.
         */
        fun collect(process: Process, timeout: Long, unit: TimeUnit): ProcessOutput {
            // Nothing is fed to these helpers; close stdin (best-effort) so any that reads it sees EOF
            // rather than blocking.
            runCatching { process.outputStream.close() }

            val text = StringBuilder()

            // Reader: drains stdout to EOF so the child's pipe never fills up.
            val reader = Thread({
                // A read error, such as the stream closing when the child is destroyed, just ends
                // the thread; stored text is kept.
                runCatching {
                    process.inputStream.bufferedReader(Charsets.UTF_8).use { r ->
                        val buf = CharArray(8192)
                        while (true) {
                            val n = r.read(buf)
                            if (n < 0) break
                            synchronized(text) {
                                // Append only within the cap; keep reading regardless so the child isn't
                                // stalled on a full pipe, but stop growing the buffer.
                                if (text.length < MAX_CHARS) {
                                    // E.g. with 1,048,000 chars stored and n = 8192, only 576 are
                                    // appended and the rest are dropped.
                                    text.append(buf, 0, minOf(n, MAX_CHARS - text.length))
                                }
                            }
                        }
                    }
                }
            }, "process-output-${process.pid()}").apply { isDaemon = true }
            // Daemon, so a reader still blocked on a pipe held open by descendants can't keep the
            // JVM from exiting.
            reader.start()

            val exitedCleanly = try {
                process.waitFor(timeout, unit)
            } catch (e: InterruptedException) {
                // Tear the child down before rethrowing so it isn't left running.
                destroyTree(process)
                throw e
            }
            if (!exitedCleanly) {
                // Deadline hit: kill the child (and any descendants), then give it up to 5s to go away.
                destroyTree(process)
                process.waitFor(5, TimeUnit.SECONDS)
            }
            // Bounded join: descendants may keep the stdout pipe open after the helper dies.
            reader.join(if (exitedCleanly) 5000 else 1000)

            // exitValue() is only called after waitFor returned true; on a still-running process
            // it throws.
            val code = if (exitedCleanly) process.exitValue() else null
            // Copied under the lock, since after a timed-out join the reader may still be
            // appending.
            return ProcessOutput(code, synchronized(text) { text.toString() })
        }

        /** Destroy the child and every descendant, so a wedged helper's children can't keep running. */
        fun destroyTree(process: Process) {
            // Descendants go first: once the parent dies they can be reparented and no longer
            // listed. descendants() may be unsupported, hence runCatching.
            runCatching { process.descendants().forEach { it.destroyForcibly() } }
            process.destroyForcibly()
        }
    }
}
