package com.allavel.launcher.game.launch

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import org.slf4j.LoggerFactory

/**
 * Minimizza le finestre dei processi lanciati tramite user32.
 * Su altri OS (macOS/Linux) è no-op.
 */
object WindowsWindows {
    private val log = LoggerFactory.getLogger(WindowsWindows::class.java)

    private const val SW_SHOWMINNOACTIVE = 7

    private interface User32 : StdCallLibrary {
        fun interface EnumProc : StdCallLibrary.StdCallCallback {
            fun callback(hwnd: Pointer?, lParam: Pointer?): Boolean
        }

        fun EnumWindows(lpEnumFunc: EnumProc, lParam: Pointer?): Boolean
        fun IsWindowVisible(hwnd: Pointer?): Boolean
        fun GetWindowThreadProcessId(hwnd: Pointer?, lpdwProcessId: IntByReference): Int
        fun ShowWindow(hwnd: Pointer?, nCmdShow: Int): Boolean
    }

    /**
     * Resolved once on first use. Null on non-Windows systems or if user32 fails to load, which
     * makes every call below return null or false.
     */
    private val user32: User32? by lazy {
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) {
            null
        } else {
            runCatching { Native.load("user32", User32::class.java) }
                .onFailure { log.warn("user32 unavailable: {}", it.toString()) }
                .getOrNull()
        }
    }

    val available: Boolean get() = user32 != null

    /** Vero se almeno una delle [pids] possiede una finestra visibile. null = user32 non disponibile. */
    fun hasVisibleWindow(pids: Set<Long>): Boolean? {
        val u = user32 ?: return null
        // An empty set cannot match any window, so enumeration is skipped.
        if (pids.isEmpty()) return false
        var found = false
        u.EnumWindows({ hwnd, _ ->
            val pid = IntByReference()
            u.GetWindowThreadProcessId(hwnd, pid)
            if (pid.value.toLong() in pids && u.IsWindowVisible(hwnd)) {
                found = true
                // Returning false from the callback stops EnumWindows at the first match.
                false // stop enumerazione
            } else {
                true
            }
        }, null)
        return found
    }

    /**
     * Aspetta (fino a 180s) che appaia una finestra visibile del processo [pid] o di uno dei suoi discendenti,
     * attende altri 1.5s e poi la minimizza senza attivarla.
     * Ritorna true se l'ha minimizzata, false se non è apparsa o il processo non esiste più.
     */
    suspend fun minimizeWhenShown(pid: Long): Boolean {
        val u = user32 ?: return false
        // 180 seconds, polling every 500 ms, gives at most about 360 scans.
        val deadline = System.currentTimeMillis() + 180_000
        var last: Pointer? = null
        while (System.currentTimeMillis() < deadline) {
            val pids = runCatching {
                // Rebuilt on every poll because the window may belong to a child process that did
                // not exist on the previous pass. An empty set means the process is gone.
                ProcessHandle.of(pid).map { h -> (listOf(h) + h.descendants().toList()).map { it.pid() }.toSet() }
                    .orElse(emptySet())
            }.getOrDefault(emptySet())
            if (pids.isEmpty()) return false
            var found: Pointer? = null
            u.EnumWindows({ hwnd, _ ->
                val p = IntByReference()
                u.GetWindowThreadProcessId(hwnd, p)
                if (p.value.toLong() in pids && u.IsWindowVisible(hwnd)) { found = hwnd; false } else true
            }, null)
            if (found != null) { last = found; break }
            kotlinx.coroutines.delay(500)
        }
        val hwnd = last ?: return false
        // The delay starts only after the window is found, so the full wait is up to 180 s plus
        // 1.5 s.
        kotlinx.coroutines.delay(1500)
        u.ShowWindow(hwnd, SW_SHOWMINNOACTIVE) // 7 = mostra minimizzata SENZA dare il focus
        return true
    }
}
