package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.platform.OsFamily
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import java.util.concurrent.TimeUnit

/**
 * Samples the memory and CPU of a process and all of its descendants at a fixed interval.
 * Best-effort: a memory query that fails leaves its reading null instead of throwing.
 */
object ProcessUsagePoller {

  /** Poll cadence in milliseconds. */
  const val INTERVAL_MS = 3_000L

  /**
   * Samples the tree until [process] dies or [active] turns false, publishing each reading
   * into [out]; returns when either happens.
   *
   * Sampling is watcher-gated: while nothing collects [out] (`out.subscriptionCount == 0`)
   * no samples are taken and the loop suspends until something subscribes. [active] and
   * the process's liveness are checked before each such suspension.
   */
  suspend fun poll(
    process: java.lang.ProcessHandle,
    out: kotlinx.coroutines.flow.MutableStateFlow<ProcessUsage?>,
    active: () -> Boolean,
    residentBytes: (Long) -> Long?,
  ) {
    val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
    var prevCpuNanos: Long? = null
    var prevWallNanos = System.nanoTime()
    // Set after waiting for a watcher: the next sample drops the CPU baseline so the idle
    // gap isn't averaged into the reading.
    var skipBaseline = false

    while (true) {
      if (skipBaseline) {
        skipBaseline = false
        // With no baseline this sample reports null CPU and only reseeds the counters.
        prevCpuNanos = null
      } else {
        // Stop once the caller is done or the process has exited.
        if (!active() || !process.isAlive) return
        if (out.subscriptionCount.value == 0) {
          out.subscriptionCount.first { it > 0 }
          skipBaseline = true
          continue
        }
      }
      // Re-resolve the tree each cycle, since child processes can start and stop while the
      // process runs.
      val handles = listOf(process) + process.descendants().toList()

      val cpuNanos = handles.mapNotNull { it.info().totalCpuDuration().orElse(null)?.toNanos() }
        .takeIf { it.isNotEmpty() }?.sum()
      val now = System.nanoTime()
      val cpuPercent = if (cpuNanos != null && prevCpuNanos != null) {
        // This can go negative when a child exits and its CPU time leaves the sum; the clamp below
        // reports that as 0.
        val dCpu = cpuNanos - prevCpuNanos!!
        // Scaling wall time by core count makes 100% mean every core is busy: 6 s of CPU over 3 s
        // on 4 cores gives 6 / (3 × 4) = 50%.
        val dWall = (now - prevWallNanos).toDouble() * cores
        (dCpu / dWall * 100.0).coerceIn(0.0, 100.0)
      } else null
      // A null total is stored too, so the next sample has no baseline and reports null CPU.
      prevCpuNanos = cpuNanos
      prevWallNanos = now

      val memoryBytes = try {
        // A lookup that throws, such as reading the status of a process that just exited, nulls
        // the whole memory reading.
        handles.mapNotNull { residentBytes(it.pid()) }.takeIf { it.isNotEmpty() }?.sum()
      } catch (_: Throwable) {
        null
      }

      out.value = ProcessUsage(memoryBytes = memoryBytes, cpuPercent = cpuPercent)
      delay(INTERVAL_MS)
    }
  }

  /**
   * Resident memory (RSS) of one process by pid, in bytes, per host OS.
   */
  fun residentBytes(os: OsFamily, pid: Long): Long? = when (os) {
    // /proc status reports kilobytes.
    OsFamily.LINUX -> java.nio.file.Files.readAllLines(
      java.nio.file.Path.of("/proc/$pid/status"),
    ).firstOrNull { it.startsWith("VmRSS:") }?.filter { it.isDigit() }?.toLongOrNull()
      ?.times(1024L)

    // `ps -o rss=` reports kilobytes.
    OsFamily.MACOS -> runTool("ps", "-o", "rss=", "-p", pid.toString())
      .trim().toLongOrNull()?.times(1024L)

    // Working-set size via K32GetProcessMemoryInfo.
    OsFamily.WINDOWS -> WindowsMemory.workingSet(pid)
  }

  private fun runTool(vararg command: String): String {
    // Merged stderr makes a failing ps return text that won't parse, giving null.
    val proc = ProcessBuilder(*command).redirectErrorStream(true).start()
    return com.allavel.launcher.core.platform.ProcessOutput
      .collect(proc, 5, TimeUnit.SECONDS).output
  }

  /** Windows working-set lookup through kernel32, with the functions resolved once. */
  private object WindowsMemory {
    private const val PROCESS_QUERY_LIMITED_INFORMATION = 0x1000

    // Size of PROCESS_MEMORY_COUNTERS_EX; WorkingSetSize is at offset 16.
    private const val COUNTERS_SIZE = 72

    /**
     * Lazy caches a failed lookup as null, so later calls return null without retrying.
     */
    private val functions: Triple<com.sun.jna.Function, com.sun.jna.Function, com.sun.jna.Function>? by lazy {
      try {
        val kernel32 = com.sun.jna.NativeLibrary.getInstance("kernel32")
        Triple(
          kernel32.getFunction("OpenProcess"),
          kernel32.getFunction("K32GetProcessMemoryInfo"),
          kernel32.getFunction("CloseHandle"),
        )
      } catch (_: Throwable) {
        null
      }
    }

    fun workingSet(pid: Long): Long? {
      val (open, info, close) = functions ?: return null
      val handle = open.invokePointer(
        arrayOf<Any>(PROCESS_QUERY_LIMITED_INFORMATION, false, pid.toInt()),
      ) ?: return null
      try {
        val counters = com.sun.jna.Memory(COUNTERS_SIZE.toLong()).apply { clear() }
        // The first field (cb) must hold the struct size before the call.
        counters.setInt(0, COUNTERS_SIZE)
        if (info.invokeInt(arrayOf<Any>(handle, counters, COUNTERS_SIZE)) == 0) return null
        return counters.getLong(16) // WorkingSetSize
      } finally {
        // Runs on every exit path, including a failed query, so the handle is never leaked.
        close.invokeInt(arrayOf<Any>(handle))
      }
    }
  }
}
