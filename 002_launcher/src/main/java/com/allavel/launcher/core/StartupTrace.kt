package com.allavel.launcher.core

import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap

/**
 * Opt-in startup profiler. Without the property every call is a no-op, so call
 * sites can stay in the production build. `-Denzonic.startupTrace=true` prints to
 * stderr, any other value is taken as a file path and appended to.
 *
 * `-Denzonic.startupTrace.exitMs=<n>` makes [exitSoon] hard-exit <n> ms after it is called.
 */
internal object StartupTrace {
    /**
     * Read once at object init; a blank value counts as unset.
     */
    private val target = System.getProperty("allavel.startupTrace")?.takeIf { it.isNotBlank() }
    @JvmField
    val on: Boolean = target != null
    private val seen = ConcurrentHashMap<String, Boolean>()

    /** Record <label> at the first call only; every later call with the same label is dropped. */
    fun mark(label: String) {
        val t = target ?: return
        // putIfAbsent keeps the first-call check atomic across threads.
        if (seen.putIfAbsent(label, true) != null) return
        // Measured from JVM start, not from when this object loaded.
        val ms = System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().startTime
        val line = "[startup] +${ms}ms $label"
        // Only the literal "true" selects stderr; a failed file write is swallowed so tracing
        // cannot break startup.
        if (t == "true") System.err.println(line)
        else runCatching { Files.writeString(Paths.get(t), "$line\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND) }
    }

    /** Hard-exits after N ms when the property is set; inert by default. */
    fun exitSoon() {
        // A non-numeric value is ignored; the daemon thread does not keep the JVM alive by itself.
        System.getProperty("allavel.startupTrace.exitMs")?.toLongOrNull()?.let { ms ->
            Thread { Thread.sleep(ms); System.exit(0) }.apply { isDaemon = true }.start()
        }
    }
}
