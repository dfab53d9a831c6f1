package com.allavel.launcher.game.launch

import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

object SystemGameProcesses : GameProcesses {
    private val log = LoggerFactory.getLogger(SystemGameProcesses::class.java)

    /** Whether the launcher runs on Windows; the WMI escalation in [forceCloseTree] is only tried there. */
    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    override fun alive(pid: Long): Boolean = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)

    override fun startedAtMs(pid: Long): Long? =
        ProcessHandle.of(pid)
            .flatMap { it.info().startInstant() }
            .map { it.toEpochMilli() }
            .orElse(null)

    /**
     * The pid's whole process tree: the process itself plus all of its descendants. Empty when the
     * process is gone or the tree can't be read.
     */
    private fun tree(pid: Long): Set<Long> =
        runCatching {
            ProcessHandle.of(pid)
                .map { handle -> (listOf(handle) + handle.descendants().toList()).map { it.pid() }.toSet() }
                .orElse(emptySet())
        }.getOrElse { emptySet() }

    override fun hasVisibleWindow(pid: Long): Boolean? {
        val tree = tree(pid)
        // An unreadable tree is also empty, so this answers false rather than null.
        if (tree.isEmpty()) return false // already gone
        return WindowsWindows.hasVisibleWindow(tree)
    }

    override fun forceCloseTree(pid: Long): Boolean {
        val tree = tree(pid)
        log.warn("Force-closing a game process tree: {}", tree)
        // Kill every process in the tree, then wait up to 3 seconds for them to exit.
        tree.forEach { p -> ProcessHandle.of(p).ifPresent { it.destroyForcibly() } }
        // Polls every 100 ms, so about 30 checks at most before escalating.
        val deadline = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < deadline && tree.any { alive(it) }) {
            Thread.sleep(100)
        }
        // Escalate to WMI only for processes that survived, and only on Windows.
        val stuck = tree.filter(::alive)
        if (stuck.isNotEmpty() && windows) {
            log.warn("Processes {} survived destroyForcibly; terminating through WMI", stuck)
            // Results are ignored; the recheck below alone decides the return value.
            stuck.forEach(::wmiTerminate)
        }
        val stillAlive = tree.filter(::alive)
        if (stillAlive.isNotEmpty()) {
            log.error("Game processes still running after force close: {}", stillAlive)
        }
        // Also true when the tree was empty, so an already-gone process counts as closed.
        return stillAlive.isEmpty()
    }

    /**
     * Ask WMI, through PowerShell, to terminate a process. `false` when the command fails, times out
     * or exits with a non-zero code.
     */
    internal fun wmiTerminate(pid: Long): Boolean = runCatching {
        val process = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
            "Get-CimInstance Win32_Process -Filter \"ProcessId=$pid\" | Invoke-CimMethod -MethodName Terminate | Out-Null",
        ).redirectErrorStream(true).start()
        // Drains the merged output first so PowerShell can't stall on a full pipe.
        process.inputStream.readAllBytes()
        // exitValue is only read once waitFor returns true, since it throws while the process
        // runs.
        process.waitFor(15, TimeUnit.SECONDS) && process.exitValue() == 0
    }.onFailure { log.warn("WMI terminate of {} failed: {}", pid, it.toString()) }.getOrDefault(false)
}
