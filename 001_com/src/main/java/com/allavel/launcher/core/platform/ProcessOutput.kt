package com.allavel.launcher.core.platform

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The captured output of a finished child process plus its exit code. [exitCode] is null when the
 * process outlived the timeout and was destroyed.
 */
data class ProcessOutput(val exitCode: Int?, val output: String) {
    val timedOut: Boolean get() = exitCode == null

    companion object {
        /**
         * Drains the process output on a background thread (so a chatty pipe can never block) while waiting up to
         * [timeout] for exit. On timeout the whole process tree is destroyed and we return a null exit code.
         */
        fun collect(process: Process, timeout: Long, unit: TimeUnit): ProcessOutput {
            // Nothing is written to the child's stdin; close it so the child sees EOF.
            runCatching { process.outputStream.close() }

            val text = StringBuilder()
            // Daemon, so a reader stuck on such a pipe never keeps the JVM alive.
            val reader = thread(isDaemon = true, name = "process-output-${process.pid()}") {
                runCatching {
                    process.inputStream.bufferedReader(Charsets.UTF_8).use { r ->
                        val buf = CharArray(8192)
                        while (true) {
                            val read = r.read(buf)
                            if (read < 0) break
                            synchronized(text) {
                                // Output past MAX_CHARS (1 shl 20 = 1,048,576 chars) is still read
                                // but dropped, so the child never stalls on a full pipe.
                                if (text.length < MAX_CHARS) text.append(buf, 0, minOf(read, MAX_CHARS - text.length))
                            }
                        }
                    }
                }
            }

            val exited = try {
                process.waitFor(timeout, unit)
            } catch (e: InterruptedException) {
                // Interrupted while waiting: kill the child tree before propagating.
                destroyTree(process)
                throw e
            }
            if (!exited) {
                destroyTree(process)
                process.waitFor(5, TimeUnit.SECONDS)
            }
            // The join is bounded because a surviving grandchild can keep the pipe open, so the
            // output may be partial.
            reader.join(if (exited) 5_000 else 1_000)
            return ProcessOutput(
                exitCode = if (exited) process.exitValue() else null,
                output = synchronized(text) { text.toString() },
            )
        }

        /** Forcibly destroys [process] AND all of its child processes. */
        fun destroyTree(process: Process) {
            // Descendants are killed first, while the parent is still alive to list them.
            runCatching { process.descendants().forEach { it.destroyForcibly() } }
            process.destroyForcibly()
        }

        /** Maximum number of output characters kept. */
        const val MAX_CHARS = 1 shl 20
    }
}
