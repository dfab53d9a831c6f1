package com.allavel.launcher.game.launch

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import kotlinx.coroutines.delay
import org.slf4j.LoggerFactory

/**
 * Windows-only helpers for the game window, driven directly through
 * `user32.dll` (JNA). Windows are found by their owning PID.
 */
internal object WindowsWindows {
    private val log = LoggerFactory.getLogger(WindowsWindows::class.java)

    /** Win32 `ShowWindow` command: show minimized without activating. */
    private const val SW_SHOWMINNOACTIVE = 7

    /** JNA mapping for the four `user32.dll` calls used here. */
    private interface User32 : StdCallLibrary {
        fun GetWindowThreadProcessId(hwnd: Pointer?, pid: IntByReference): Int

        fun EnumWindows(proc: EnumProc, data: Pointer?): Boolean
        fun IsWindowVisible(hwnd: Pointer?): Boolean
        fun ShowWindow(hwnd: Pointer?, cmd: Int): Boolean

        interface EnumProc : StdCallLibrary.StdCallCallback {
            fun callback(hwnd: Pointer?, data: Pointer?): Boolean
        }
    }

    /** Loaded lazily; null on non-Windows hosts or when loading fails. */
    private val user32: User32? by lazy {
        // A missing os.name property is treated as a non-Windows host.
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) null
        else try {
            Native.load("user32", User32::class.java)
        } catch (t: Throwable) {
            log.warn("user32 unavailable: {}", t.toString())
            null
        }
    }

    val available: Boolean get() = user32 != null

    /** True if any *visible* top-level window is owned by one of [pids]; null if
     *  user32 is unavailable. Enumerates all top-level windows each call. */
    fun hasVisibleWindow(pids: Set<Long>): Boolean? {
        val api = user32 ?: return null
        // An empty set can never match, so the window enumeration is skipped.
        if (pids.isEmpty()) return false
        var found = false
        api.EnumWindows(object : User32.EnumProc {
            override fun callback(hwnd: Pointer?, data: Pointer?): Boolean {
                val owner = IntByReference()
                api.GetWindowThreadProcessId(hwnd, owner)
                // The PID test runs first, so IsWindowVisible is called only for windows owned by
                // the tree.
                if (owner.value.toLong() in pids && api.IsWindowVisible(hwnd)) {
                    found = true
                    // Returning false stops EnumWindows at the first match. Returning true
                    // continues the enumeration.
                    return false
                }
                return true
            }
        }, null)
        return found
    }

    /** Wait up to 3 min for a visible window owned by [pid] or one of its
     *  descendants, then, after a short delay, minimize it without activating
     *  (`SW_SHOWMINNOACTIVE`). Returns false on timeout, when the process is
     *  gone, or when user32 is unavailable. */
    suspend fun minimizeWhenShown(pid: Long): Boolean {
        val api = user32 ?: return false
        // 180,000 ms is the 3-minute limit. With the 500 ms poll below, that allows about 360
        // checks before giving up.
        val deadline = System.currentTimeMillis() + 180_000
        while (System.currentTimeMillis() < deadline) {
            val pids = runCatching {
                // The set is rebuilt on every poll, so child processes started later are included.
                // If the process is gone or cannot be queried, the set is empty.
                ProcessHandle.of(pid).map { descendantPids(it) }.orElse(emptySet())
            }.getOrDefault(emptySet())
            if (pids.isEmpty()) return false
            var found: Pointer? = null
            api.EnumWindows(object : User32.EnumProc {
                override fun callback(hwnd: Pointer?, data: Pointer?): Boolean {
                    val owner = IntByReference()
                    api.GetWindowThreadProcessId(hwnd, owner)
                    if (owner.value.toLong() in pids && api.IsWindowVisible(hwnd)) {
                        // Only the first visible window found in the tree is minimized.
                        found = hwnd
                        return false
                    }
                    return true
                }
            }, null)
            found?.let {
                // Minimizing waits 1.5 s after the window is first seen visible.
                delay(1500)
                api.ShowWindow(it, SW_SHOWMINNOACTIVE)
                return true
            }
            delay(500)
        }
        return false
    }

    private fun descendantPids(p: ProcessHandle): Set<Long> =
        (listOf(p) + p.descendants().toList()).map { it.pid() }.toSet()
}
