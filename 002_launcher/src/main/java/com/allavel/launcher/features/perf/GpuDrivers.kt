package com.allavel.launcher.features.perf

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.ProcessOutput
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

/**
 * The local host's display adapters: what is fitted to the machine, and what
 * driver each runs. One [GpuAdapter] per probed adapter.
 */
object GpuDrivers {

    private val log = LoggerFactory.getLogger(GpuDrivers::class.java)

    /**
     * The local adapters, by probing what this OS already reports. Best-effort: an
     * empty list when the probe fails or the OS is not probed — never an exception.
     */
    fun detect(os: OsFamily): List<GpuAdapter> = runCatching {
        // Anything thrown here, such as start() failing on a missing executable, ends as a logged
        // empty list; a non-zero exit returns empty straight from detect, unlogged.
        when (os) {
            OsFamily.WINDOWS -> {
                // DriverDate is formatted to yyyy-MM-dd inside PowerShell, or null when the
                // adapter has none.
                val json = run(
                    listOf(
                        "powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                        "Get-CimInstance Win32_VideoController | " +
                            "Select-Object Name,DriverVersion,PNPDeviceID,AdapterCompatibility," +
                            "@{n='DriverDate';e={if (\$_.DriverDate) { \$_.DriverDate.ToString('yyyy-MM-dd') } else { \$null }}} | " +
                            "ConvertTo-Json -Compress",
                    ),
                ) ?: return emptyList()
                GpuDriverRules.parseWindows(json)
            }
            OsFamily.LINUX -> {
                // glxinfo needs a display; without one it fails and this returns empty.
                val text = run(listOf("glxinfo", "-B")) ?: return emptyList()
                GpuDriverRules.parseGlxinfo(text)
            }
            // macOS is not probed.
            OsFamily.MACOS -> emptyList()
        }
    }.onFailure { e -> log.info("Could not read the display adapters: {}", e.toString()) }
        .getOrDefault(emptyList())

    /** Runs [command] to completion (bounded), returning its combined output, or null when it exits non-zero. */
    private fun run(command: List<String>): String? {
        // Stderr joins stdout so one stream holds all output; a separate unread pipe could fill
        // and stall the child.
        val proc = ProcessBuilder(command).redirectErrorStream(true).start()
        val out = ProcessOutput.collect(proc, 15, TimeUnit.SECONDS)
        return if (out.exitCode == 0) out.output else null
    }
}
