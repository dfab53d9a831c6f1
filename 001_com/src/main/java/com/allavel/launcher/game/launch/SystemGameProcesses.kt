package com.allavel.launcher.game.launch

import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

/**
 * Live process probes backed by [ProcessHandle]; the production [GameProcesses].
 */
object SystemGameProcesses : GameProcesses {
    private val log = LoggerFactory.getLogger(SystemGameProcesses::class.java)
    /**
     * Read once when the object is first used.
     */
    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    /**
     * A pid with no process handle counts as not alive.
     */
    override fun alive(pid: Long): Boolean = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)

    /**
     * Null when the process is gone or the platform reports no start time.
     */
    override fun startedAtMs(pid: Long): Long? =
        ProcessHandle.of(pid).flatMap { h -> h.info().startInstant().map { it.toEpochMilli() } }.orElse(null)

    /**
     * The root pid plus all of its descendants. A process that exits mid-walk can make the
     * enumeration throw; any failure yields an empty set instead of reaching the caller.
     */
    private fun tree(pid: Long): Set<Long> =
        runCatching {
            ProcessHandle.of(pid).map { treeOf(it) }.orElse(emptySet())
        }.getOrDefault(emptySet())

    override fun hasVisibleWindow(pid: Long): Boolean? {
        val family = tree(pid)
        // An empty tree means the root is gone or enumeration failed. Both report false. Any null
        // answer can only come from WindowsWindows.
        if (family.isEmpty()) return false
        return WindowsWindows.hasVisibleWindow(family)
    }

    /**
     * Force-close the tree. On Windows, processes that survive destroyForcibly are
     * terminated through WMI. Returns whether no process of the tree is still running.
     */
    override fun forceCloseTree(pid: Long): Boolean {
        // Snapshot root + descendants up front so the same pids are checked afterwards.
        val family = tree(pid)
        // When the root has already exited, the set is empty, nothing is destroyed, and the method
        // returns true.
        log.warn("Force-closing a game process tree: {}", family)
        for (p in family) {
            ProcessHandle.of(p).ifPresent { it.destroyForcibly() }
        }
        // Wait up to 3 seconds, polling every 100 ms, for the tree to exit before falling back to WMI.
        val deadline = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < deadline) {
            if (family.none(::alive)) break
            Thread.sleep(100)
        }
        val stubborn = family.filter(::alive)
        // Only Windows has a fallback. Elsewhere survivors are only logged.
        if (stubborn.isNotEmpty() && windows) {
            log.warn("Processes {} survived destroyForcibly; terminating through WMI", stubborn)
            // Sequential, and each call can wait up to 15 seconds.
            stubborn.forEach(::wmiTerminate)
        }
        val survivors = family.filter(::alive)
        if (survivors.isNotEmpty()) log.error("Game processes still running after force close: {}", survivors)
        return survivors.isEmpty()
    }

    internal fun wmiTerminate(pid: Long): Boolean =
        runCatching {
            // Terminate through WMI in a separate PowerShell process; its output is drained so
            // the child cannot block on a full pipe.
            val script = "Get-CimInstance Win32_Process -Filter \"ProcessId=$pid\" | " +
                "Invoke-CimMethod -MethodName Terminate | Out-Null"
            val wmi = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script)
                .redirectErrorStream(true).start()
            // Output is drained before waiting, because stderr is merged into stdout.
            wmi.inputStream.readAllBytes()
            // True only if PowerShell exits with code 0 within 15 seconds. Any exception is logged
            // and yields false.
            wmi.waitFor(15, TimeUnit.SECONDS) && wmi.exitValue() == 0
        }.onFailure { log.warn("WMI terminate of {} failed: {}", pid, it.toString()) }.getOrDefault(false)

    /**
     * The root and its descendants, as a set so no pid appears twice.
     */
    private fun treeOf(p: ProcessHandle): Set<Long> = (listOf(p) + p.descendants().toList()).map { it.pid() }.toSet()
}
