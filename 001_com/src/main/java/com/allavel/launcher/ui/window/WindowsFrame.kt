package com.allavel.launcher.ui.window

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.BaseTSD.LONG_PTR
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinDef.LPARAM
import com.sun.jna.platform.win32.WinDef.LRESULT
import com.sun.jna.platform.win32.WinDef.POINT
import com.sun.jna.platform.win32.WinDef.RECT
import com.sun.jna.platform.win32.WinDef.WPARAM
import com.sun.jna.platform.win32.WinUser.HMONITOR
import com.sun.jna.platform.win32.WinUser.MONITORINFO
import com.sun.jna.platform.win32.WinUser.WINDOWPLACEMENT
import com.sun.jna.platform.win32.WinUser.WindowProc
import com.sun.jna.win32.StdCallLibrary
import java.awt.Window
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import org.slf4j.LoggerFactory

/**
 * Custom title bar support on Windows: subclasses the frame window and its AWT canvas
 * children through JNA to handle non-client sizing and hit-testing, the maximize button
 * and full screen. If installation fails the launcher keeps the system title bar.
 */
class WindowsFrame private constructor(
    private val frame: HWND,
    private val host: CaptionHost,
) {
    private val api = User32Chrome.INSTANCE

    /** Hook on the top-level frame window. */
    private val frameProc = Subclass(frame) { hwnd, msg, wParam, lParam, next -> frameMessage(hwnd, msg, wParam, lParam, next) }

    /** Hooks on the AWT canvas children, keyed by window handle value. */
    private val canvases = ConcurrentHashMap<Long, Subclass>()

    /** The frame's system menu; null when unavailable. */
    private val menu = api.GetSystemMenu(frame, false)

    /**
     * Written on the window thread and read from any thread.
     */
    @Volatile var fullscreen = false
        private set

    /**
     * These fields are only touched from the frame's window procedure.
     */
    private var saved: WINDOWPLACEMENT? = null
    private var maxPressed = false
    private var maxHover = false

    /** Label of the full-screen entry in the system menu. */
    @Volatile var menuText: String = "Full screen\tF11"
        set(value) {
            field = value
            // The check mark is re-applied with the new label so it keeps matching fullscreen.
            menu?.let { api.ModifyMenuW(it, IDM_FULLSCREEN, MF_BYCOMMAND or if (fullscreen) MF_CHECKED else 0, IDM_FULLSCREEN.toLong(), WString(value)) }
        }

    private fun install() {
        frameProc.attach()
        attachCanvas()
        // Add a separator and the full-screen entry to the system menu.
        menu?.let {
            api.AppendMenuW(it, MF_SEPARATOR, 0L, null)
            api.AppendMenuW(it, MF_STRING, IDM_FULLSCREEN.toLong(), WString(menuText))
        }
        // Force a frame recalculation so the WM_NCCALCSIZE handling takes effect now,
        // without moving, sizing, reordering or activating the window.
        api.SetWindowPos(
            frame, null, 0, 0, 0, 0,
            SWP_NOMOVE or SWP_NOSIZE or SWP_NOZORDER or SWP_NOOWNERZORDER or SWP_NOACTIVATE or SWP_FRAMECHANGED,
        )
    }

    /** Hooks every AWT canvas child of the frame that is not hooked yet. */
    private fun attachCanvas() {
        var child: HWND? = api.GetWindow(frame, GW_CHILD)
        while (child != null) {
            val handle = Pointer.nativeValue(child.pointer)
            // Only AWT canvases are hooked. Each handle is hooked once, because attach() would
            // fail a second time.
            if (!canvases.containsKey(handle) && className(child) == "SunAwtCanvas") {
                try {
                    val subclass = Subclass(child) { hwnd, msg, wParam, lParam, next -> canvasMessage(hwnd, msg, wParam, lParam, next) }
                    subclass.attach()
                    canvases[handle] = subclass
                    log.info("Custom title bar: frame {} canvas {}", Pointer.nativeValue(frame.pointer).toString(16), handle.toString(16))
                } catch (e: Throwable) {
                    log.warn("Custom title bar: cannot subclass canvas {}", handle.toString(16), e)
                }
            }
            child = api.GetWindow(child, GW_HWNDNEXT)
        }
    }

    private fun className(hwnd: HWND): String {
        // Longer class names are truncated to 63 characters and then never match.
        val buffer = CharArray(64)
        val length = api.GetClassNameW(hwnd, buffer, buffer.size)
        // GetClassNameW returns 0 on failure, which yields an empty name.
        return String(buffer, 0, max(length, 0))
    }

    /** Posts a SC_* system command to the frame. */
    fun sysCommand(command: Int) {
        // The message is posted, so it runs later on the window thread, not before this returns.
        api.PostMessageW(frame, WM_SYSCOMMAND, WPARAM(command.toLong()), LPARAM(0))
    }

    fun toggleMaximize() {
        // The zoom state is read when posting, not when the command runs.
        sysCommand(if (api.IsZoomed(frame)) SC_RESTORE else SC_MAXIMIZE)
    }

    /** Requests a full-screen change; it is applied on the frame's window thread through
     *  a registered window message, so any thread may call this. */
    fun setFullscreen(on: Boolean) {
        api.PostMessageW(frame, wmEnzFullscreen, WPARAM(if (on) 1L else 0L), LPARAM(0))
    }

    private fun frameMessage(hwnd: HWND, msg: Int, wParam: WPARAM, lParam: LPARAM, next: () -> LRESULT): LRESULT = when (msg) {
        WM_NCCALCSIZE -> {
            // A zero wParam means lParam points to a single RECT, and the default sizing is kept.
            if (wParam.toLong() == 0L) next()
            else {
                // The first rectangle of the parameters is the proposed client rectangle.
                val rect = Pointer(lParam.toLong())
                // In full screen the proposed window rectangle is returned untouched, so the
                // client area covers the whole window and no border or caption remains.
                if (fullscreen) return LRESULT(0)
                // Offset 4 is the top field of the first RECT. It is read before the default
                // handling, which moves it down by the caption and border height.
                val top = rect.getInt(4)
                next()
                // Keep the original top edge (no title bar); a maximized window is inset
                // by the resize band there.
                rect.setInt(4, if (api.IsZoomed(hwnd)) top + resizeBand(hwnd) else top)
                LRESULT(0)
            }
        }
        WM_NCHITTEST -> {
            // Only the client area is refined by the custom title bar layout.
            val result = next()
            // Borders reported by the default procedure are kept; only HTCLIENT is refined by the
            // title bar layout.
            if (result.toInt() != HTCLIENT) result else LRESULT(htOf(hitAt(lParam)).toLong())
        }
        WM_NCMOUSEMOVE -> {
            // Moving off the button clears the pressed state, so releasing elsewhere never toggles
            // maximize.
            setMaxState(wParam.toInt() == HTMAXBUTTON, maxPressed && wParam.toInt() == HTMAXBUTTON)
            // The leave request is one-shot, so it is re-armed on every move over the button.
            if (wParam.toInt() == HTMAXBUTTON) trackLeave(hwnd)
            next()
        }
        WM_NCLBUTTONDOWN -> if (wParam.toInt() == HTMAXBUTTON) {
            setMaxState(hover = true, pressed = true)
            LRESULT(0) // swallow: a press forwarded to DefWindowProc captions the window
                       // (move loop); the toggle happens on up (system-button convention)
        } else next()
        WM_NCLBUTTONDBLCLK -> if (wParam.toInt() == HTMAXBUTTON) {
            // With down, up, double-click and up, the window toggles twice, once on each up.
            setMaxState(hover = true, pressed = true) // handled like a press
            LRESULT(0)
        } else next()
        WM_NCLBUTTONUP -> if (wParam.toInt() == HTMAXBUTTON) {
            // maxPressed is read before setMaxState resets it; an up event without a preceding
            // press on the button does nothing.
            val click = maxPressed
            setMaxState(hover = true, pressed = false)
            if (click) toggleMaximize()
            LRESULT(0)
        } else next()
        WM_NCMOUSELEAVE -> {
            setMaxState(false, false)
            next()
        }
        WM_SYSCOMMAND -> {
            // The system uses the low four bits of wParam internally, so they are masked off.
            // IDM_FULLSCREEN is a multiple of 16 so that it survives the mask.
            val command = wParam.toInt() and 0xFFF0
            when {
                command == IDM_FULLSCREEN -> {
                    applyFullscreen(!fullscreen)
                    LRESULT(0)
                }
                // In full screen, maximize and restore leave full screen instead.
                fullscreen && (command == SC_MAXIMIZE || command == SC_RESTORE) -> {
                    applyFullscreen(false)
                    LRESULT(0)
                }
                else -> next()
            }
        }
        WM_ACTIVATE, WM_SIZE -> {
            // Canvas children can appear after install, so the scan runs again on activation and
            // resize; already hooked handles are skipped.
            attachCanvas()
            next()
        }
        WM_NCDESTROY -> {
            // Canvases are unhooked before the frame. next() still reaches the previous procedure
            // because the closure captured it.
            canvases.values.forEach { it.detach() }
            canvases.clear()
            frameProc.detach()
            live.remove(this)
            next()
        }
        wmEnzFullscreen -> {
            applyFullscreen(wParam.toLong() != 0L)
            LRESULT(0)
        }
        else -> next()
    }

    /** Canvas hook: lets non-client hits pass through to the frame and unhooks destroyed canvases. */
    private fun canvasMessage(hwnd: HWND, msg: Int, wParam: WPARAM, lParam: LPARAM, next: () -> LRESULT): LRESULT = when (msg) {
        WM_NCHITTEST -> {
            // Outside the client area the canvas answers transparent so the frame handles the hit.
            if (hitAt(lParam) != WindowHit.CLIENT) LRESULT(-1) // HTTRANSPARENT
            else next()
        }
        WM_NCDESTROY -> {
            // Remove returns null for a canvas that was never hooked.
            canvases.remove(Pointer.nativeValue(hwnd.pointer))?.detach()
            next()
        }
        else -> next()
    }

    /** Hit-tests the screen position packed in [lParam] against the frame's client area. */
    private fun hitAt(lParam: LPARAM): WindowHit {
        // The low and high words are signed 16-bit screen coordinates. Going through Short keeps
        // monitors left of or above the primary negative; for example, a low word of 0xFFF6 gives
        // x = -10.
        val point = POINT(lParam.toInt().toShort().toInt(), (lParam.toInt() shr 16).toShort().toInt())
        api.ScreenToClient(frame, point)
        val client = RECT()
        api.GetClientRect(frame, client)
        val zoomed = api.IsZoomed(frame)
        return WindowHitTest.hit(
            point.x.toFloat(), point.y.toFloat(), client.right.toFloat(), client.bottom.toFloat(), host.geometry,
            border = if (zoomed) 0f else resizeBand(frame).toFloat(),
            maximized = zoomed, fullscreen = fullscreen, allEdges = false,
        )
    }

    /** The resize band in pixels at this window's DPI (frame + padded border). */
    private fun resizeBand(hwnd: HWND): Int {
        // GetDpiForWindow may be missing from user32 or may return 0; either case falls back to
        // 96.
        val dpi = runCatching { api.GetDpiForWindow(hwnd) }.getOrDefault(96).takeIf { it > 0 } ?: 96
        // If the per-DPI metrics are unavailable, the system-DPI metrics are used instead.
        return runCatching { api.GetSystemMetricsForDpi(SM_CYFRAME, dpi) + api.GetSystemMetricsForDpi(SM_CXPADDEDBORDER, dpi) }
            .getOrElse { api.GetSystemMetrics(SM_CYFRAME) + api.GetSystemMetrics(SM_CXPADDEDBORDER) }
    }

    private fun setMaxState(hover: Boolean, pressed: Boolean) {
        // The host is notified only on a real change.
        if (hover == maxHover && pressed == maxPressed) return
        maxHover = hover
        maxPressed = pressed
        host.onMaximizeButton(hover, pressed)
    }

    /** Requests a WM_NCMOUSELEAVE when the cursor leaves the non-client area, so the
     *  hover state does not stick. The request is satisfied once; re-arm on every hover. */
    private fun trackLeave(hwnd: HWND) {
        val tme = TrackMouseEvent()
        // Windows requires cbSize to equal the structure size.
        tme.cbSize = tme.size()
        tme.dwFlags = TME_LEAVE or TME_NONCLIENT
        tme.hwndTrack = hwnd
        api.TrackMouseEvent(tme)
    }

    /** Switches full screen: the frame covers its monitor, and the placement is saved so
     *  leaving full screen restores position, size and maximized state. */
    private fun applyFullscreen(on: Boolean) {
        // A repeated request is ignored, so the saved placement is never overwritten by the
        // full-screen one.
        if (on == fullscreen) return
        if (on) {
            val placement = WINDOWPLACEMENT()
            api.GetWindowPlacement(frame, placement)
            saved = placement
            val info = MONITORINFO()
            api.GetMonitorInfoW(api.MonitorFromWindow(frame, MONITOR_DEFAULTTONEAREST), info)
            val r = info.rcMonitor
            // The flag is set before SetWindowPos because SWP_FRAMECHANGED triggers WM_NCCALCSIZE,
            // which reads it to drop the non-client area during this same move.
            fullscreen = true
            // A null insert-after with no SWP_NOZORDER puts the window at the top of the z-order.
            // rcMonitor is the whole monitor, not the work area.
            api.SetWindowPos(frame, null, r.left, r.top, r.right - r.left, r.bottom - r.top, SWP_NOOWNERZORDER or SWP_FRAMECHANGED)
        } else {
            // The flag is cleared first so the recalculation during SetWindowPlacement gets the
            // normal frame back.
            fullscreen = false
            saved?.let { api.SetWindowPlacement(frame, it) }
            saved = null
            // The restored placement may leave the size unchanged, so a frame recalculation is
            // forced explicitly.
            api.SetWindowPos(frame, null, 0, 0, 0, 0, SWP_NOMOVE or SWP_NOSIZE or SWP_NOZORDER or SWP_NOOWNERZORDER or SWP_FRAMECHANGED)
        }
        menu?.let { api.CheckMenuItem(it, IDM_FULLSCREEN, MF_BYCOMMAND or if (on) MF_CHECKED else 0) }
        host.onFullscreenChanged(on)
    }

    /** Replaces a window's procedure through JNA; messages go to [handler], which may
     *  forward them to the previous procedure through its `next` argument. */
    private inner class Subclass(
        val hwnd: HWND,
        private val handler: (HWND, Int, WPARAM, LPARAM, () -> LRESULT) -> LRESULT,
    ) {
        val handleValue: Long = Pointer.nativeValue(hwnd.pointer)
        private var previous: LONG_PTR? = null

        /** Kept as a field: the callback object must stay strongly referenced for as long
         *  as the hook is attached (GC of the function pointer would crash off-heap). */
        private val proc = WindowProc { h, msg, wParam, lParam ->
            val prev = previous
            // Until the previous procedure is recorded, messages fall back to DefWindowProc.
            if (prev == null) api.DefWindowProcW(h, msg, wParam, lParam)
            else {
                // next() is lazy, so each handler decides whether and when the previous procedure
                // runs.
                val next = { api.CallWindowProcW(prev, h, msg, wParam, lParam) }
                // A failing handler must not break the chain: the message then goes on
                // to the previous procedure, like a handler that declined.
                try {
                    handler(h, msg, wParam, lParam, next)
                } catch (t: Throwable) {
                    log.warn("Title bar window procedure failed on message 0x{}", msg.toString(16), t)
                    next()
                }
            }
        }

        /** Installs the hook; throws if it is already installed or `SetWindowLongPtr` fails. */
        fun attach() {
            // Attaching twice throws IllegalStateException.
            check(previous == null)
            val old = api.SetWindowLongPtrW(hwnd, GWLP_WNDPROC, proc)
            // A zero return means failure, and previous stays null so attach can be retried.
            if (old.toLong() == 0L) error("SetWindowLongPtr failed (error ${com.sun.jna.Native.getLastError()})")
            previous = old
        }

        fun detach() {
            previous?.let { api.SetWindowLongPtrW(hwnd, GWLP_WNDPROC, it) }
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(WindowsFrame::class.java)

        /** Frames currently hooked. */
        private val live = ConcurrentHashMap.newKeySet<WindowsFrame>()

        private const val GWLP_WNDPROC = -4
        private const val GW_HWNDNEXT = 2
        private const val GW_CHILD = 5

        private const val WM_SIZE = 0x0005
        private const val WM_ACTIVATE = 0x0006
        private const val WM_NCDESTROY = 0x0082
        private const val WM_NCCALCSIZE = 0x0083
        private const val WM_NCHITTEST = 0x0084
        private const val WM_NCMOUSEMOVE = 0x00A0
        private const val WM_NCLBUTTONDOWN = 0x00A1
        private const val WM_NCLBUTTONUP = 0x00A2
        private const val WM_NCLBUTTONDBLCLK = 0x00A3
        private const val WM_SYSCOMMAND = 0x0112
        private const val WM_NCMOUSELEAVE = 0x02A2
        const val SC_MINIMIZE = 0xF020
        const val SC_MAXIMIZE = 0xF030
        const val SC_CLOSE = 0xF060
        const val SC_RESTORE = 0xF120

        /** Custom system-menu command id for the fullscreen entry (multiple of 16, below 0xF000). */
        private const val IDM_FULLSCREEN = 0x0E10

        private const val HTTRANSPARENT = -1
        private const val HTCLIENT = 1
        private const val HTCAPTION = 2
        private const val HTMAXBUTTON = 9
        private const val HTLEFT = 10
        private const val HTRIGHT = 11
        private const val HTTOP = 12
        private const val HTTOPLEFT = 13
        private const val HTTOPRIGHT = 14
        private const val HTBOTTOM = 15
        private const val HTBOTTOMLEFT = 16
        private const val HTBOTTOMRIGHT = 17

        private const val SWP_NOSIZE = 0x0001
        private const val SWP_NOMOVE = 0x0002
        private const val SWP_NOZORDER = 0x0004
        private const val SWP_NOACTIVATE = 0x0010
        private const val SWP_FRAMECHANGED = 0x0020
        private const val SWP_NOOWNERZORDER = 0x0200

        private const val SM_CYFRAME = 33
        private const val SM_CXPADDEDBORDER = 92
        private const val TME_LEAVE = 0x0002
        private const val TME_NONCLIENT = 0x0010
        private const val MONITOR_DEFAULTTONEAREST = 2
        private const val MF_STRING = 0x0000
        private const val MF_BYCOMMAND = 0x0000
        private const val MF_CHECKED = 0x0008
        private const val MF_SEPARATOR = 0x0800

        /** Process-unique custom message that applies a fullscreen state
         *  ([WPARAM] non-zero = on) on the window's owner thread. */
        private val wmEnzFullscreen: Int by lazy { User32Chrome.INSTANCE.RegisterWindowMessageW(WString("AllavelLauncher.Fullscreen")) }

        fun htOf(hit: WindowHit): Int = when (hit) {
            WindowHit.TOP -> HTTOP
            WindowHit.TOP_LEFT -> HTTOPLEFT
            WindowHit.TOP_RIGHT -> HTTOPRIGHT
            WindowHit.LEFT -> HTLEFT
            WindowHit.RIGHT -> HTRIGHT
            WindowHit.BOTTOM -> HTBOTTOM
            WindowHit.BOTTOM_LEFT -> HTBOTTOMLEFT
            WindowHit.BOTTOM_RIGHT -> HTBOTTOMRIGHT
            WindowHit.MAXIMIZE -> HTMAXBUTTON
            WindowHit.CAPTION -> HTCAPTION
            WindowHit.CLIENT -> HTCLIENT
        }

        /** Attaches the hooks; returns null (and logs) when the native handle or JNA is
         *  unavailable — the caller then keeps the system title bar. */
        fun install(window: Window, host: CaptionHost, menuText: String): WindowsFrame? = try {
            // The HWND/JNA plumbing here is written for 64-bit Windows only.
            check(com.sun.jna.Native.POINTER_SIZE == 8) { "64-bit Windows only" }
            // A native peer exists only after pack() or setVisible().
            check(window.isDisplayable) { "window has no native peer yet" }
            val windowPointer = com.sun.jna.Native.getWindowPointer(window) ?: error("no window handle")
            val frame = HWND(windowPointer)
            WindowsFrame(frame, host).also {
                // The text is set before install() so the appended menu entry already uses it.
                it.menuText = menuText
                it.install()
                // The live set keeps this object reachable, and with it the WindowProc callbacks
                // of every hook, until WM_NCDESTROY removes it.
                live.add(it)
            }
        } catch (e: Throwable) {
            log.warn("Custom title bar unavailable; using the system title bar", e)
            null
        }
    }

    private interface User32Chrome : StdCallLibrary {
        fun SetWindowLongPtrW(hWnd: HWND, nIndex: Int, proc: WindowProc): LONG_PTR
        // Restores a saved window procedure.
        fun SetWindowLongPtrW(hWnd: HWND, nIndex: Int, value: LONG_PTR): LONG_PTR
        fun CallWindowProcW(prev: LONG_PTR, hWnd: HWND, msg: Int, wParam: WPARAM, lParam: LPARAM): LRESULT
        fun DefWindowProcW(hWnd: HWND, msg: Int, wParam: WPARAM, lParam: LPARAM): LRESULT
        fun GetDpiForWindow(hWnd: HWND): Int
        fun GetSystemMetricsForDpi(index: Int, dpi: Int): Int
        fun GetSystemMetrics(index: Int): Int
        fun IsZoomed(hWnd: HWND): Boolean
        fun GetWindow(hWnd: HWND, cmd: Int): HWND?
        fun GetClassNameW(hWnd: HWND, buffer: CharArray, size: Int): Int
        fun ScreenToClient(hWnd: HWND, point: POINT): Boolean
        fun GetClientRect(hWnd: HWND, rect: RECT): Boolean
        fun SetWindowPos(hWnd: HWND, after: HWND?, x: Int, y: Int, cx: Int, cy: Int, flags: Int): Boolean
        fun PostMessageW(hWnd: HWND, msg: Int, wParam: WPARAM, lParam: LPARAM): Boolean
        fun RegisterWindowMessageW(name: WString): Int
        fun GetSystemMenu(hWnd: HWND, revert: Boolean): Pointer?
        fun AppendMenuW(menu: Pointer, flags: Int, id: Long, text: WString?): Boolean
        fun ModifyMenuW(menu: Pointer, position: Int, flags: Int, id: Long, text: WString?): Boolean
        fun CheckMenuItem(menu: Pointer, id: Int, flags: Int): Int
        fun TrackMouseEvent(tme: TrackMouseEvent): Boolean
        fun MonitorFromWindow(hWnd: HWND, flags: Int): HMONITOR
        fun GetMonitorInfoW(monitor: HMONITOR, info: MONITORINFO): Boolean
        fun GetWindowPlacement(hWnd: HWND, placement: WINDOWPLACEMENT): Boolean
        fun SetWindowPlacement(hWnd: HWND, placement: WINDOWPLACEMENT): Boolean

        companion object {
            /**
             * user32 is loaded on first use; a load failure surfaces inside install's try.
             */
            val INSTANCE: User32Chrome by lazy { Native.load("user32", User32Chrome::class.java) }
        }
    }

    /** The TRACKMOUSEEVENT structure. */
    @Structure.FieldOrder("cbSize", "dwFlags", "hwndTrack", "dwHoverTime")
    class TrackMouseEvent : Structure() {
        @JvmField var cbSize: Int = 0
        @JvmField var dwFlags: Int = 0
        @JvmField var hwndTrack: HWND? = null
        @JvmField var dwHoverTime: Int = 0
    }
}
