package com.allavel.launcher.ui.window

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import javax.swing.SwingUtilities
import org.slf4j.LoggerFactory

/** The Compose/AWT implementation of [WindowChrome]. */
class AwtWindowChrome(
    requested: TitleBarMode,
    private val window: ComposeWindow,
    private val state: WindowState,
    private val onCloseRequest: () -> Unit,
) : WindowChrome(requested) {

    /**
     * Non-null only after the native Windows frame was installed; while set, window commands go
     * through it instead of the Compose state.
     */
    private var windows: WindowsFrame? = null

    private val toggle = PlacementToggle()
    private var dragMouse: Point? = null
    private var dragOrigin: Point? = null
    private var resizeEdge: ResizeEdge? = null
    private var resizeFrom: Bounds? = null

    override val placement: WindowPlacement
        get() = state.placement

    override val fullscreen: Boolean
        get() = if (windows != null) super.fullscreen else state.placement == WindowPlacement.Fullscreen

    /** Installs platform integration. Call once the window has been created. */
    fun install(menuText: String) {
        when (mode) {
            TitleBarMode.WINDOWS_CUSTOM -> {
                windows = WindowsFrame.install(window, this, menuText)
                // Install returns null when the frame can't be set up, so the chrome falls back to
                // SYSTEM and the Compose-state paths.
                if (windows == null) mode = TitleBarMode.SYSTEM
            }

            TitleBarMode.MAC_TRANSPARENT ->
                try {
                    // Any failure setting these falls back to SYSTEM rather than leaving a
                    // half-applied title bar.
                    window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
                    window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
                    window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
                } catch (t: Throwable) {
                    log.warn("macOS transparent title bar unavailable", t)
                    mode = TitleBarMode.SYSTEM
                }

            // Undecorated windows have no OS chrome; SYSTEM needs none at all.
            TitleBarMode.UNDECORATED, TitleBarMode.SYSTEM -> Unit
        }
        log.info("Title bar: {}", mode)
    }

    override fun minimize() {
        windows?.sysCommand(SC_MINIMIZE) ?: run { state.isMinimized = true }
    }

    override fun toggleMaximize() {
        val w = windows
        if (w != null) {
            w.toggleMaximize(); return
        }

        val next = toggle.toggleMaximize(state.placement)
        // An undecorated window is bounded to the screen's work area when maximized.
        if (next == WindowPlacement.Maximized && mode == TitleBarMode.UNDECORATED) {
            // Set before the placement changes so the maximized window stops at the work area
            // instead of covering the taskbar.
            window.maximizedBounds = workArea()
        }
        state.placement = next
    }

    override fun close() {
        windows?.sysCommand(SC_CLOSE) ?: onCloseRequest()
    }

    override fun toggleFullscreen() {
        val w = windows
        if (w != null) {
            w.fullscreen = !w.fullscreen; return
        }

        val wasFullscreen = state.placement == WindowPlacement.Fullscreen
        state.placement = toggle.toggleFullscreen(state.placement)
        // The new state is computed before the placement change, so the callback receives the
        // state being entered.
        onFullscreen(!wasFullscreen)
    }

    override fun setMenuText(text: String) {
        windows?.setMenuText(text)
    }

    override fun dragStart() {
        dragMouse = mouse()
        dragOrigin = window.location
    }

    override fun dragUpdate() {
        val m = mouse() ?: return
        val start = dragMouse ?: return
        val origin = dragOrigin ?: return

        if (state.placement == WindowPlacement.Maximized) {
            // A 6 px threshold keeps a click on a maximized bar from restoring the window.
            if (m.distance(start) < 6.0) return
            state.placement = WindowPlacement.Floating
            // Clearing the anchor makes updates no-ops until the deferred block re-anchors after
            // the restore.
            dragMouse = null
            SwingUtilities.invokeLater {
                // Centres the window horizontally under the pointer, with the pointer 12 px below
                // the top edge.
                window.setLocation(m.x - window.width / 2, m.y - 12)
                dragMouse = mouse()
                dragOrigin = window.location
            }
            return
        }
        // Origin (100, 50), start (300, 20), pointer (340, 60) moves the window to (140, 90).
        window.setLocation(origin.x + m.x - start.x, origin.y + m.y - start.y)
    }

    override fun resizeStart(edge: ResizeEdge) {
        resizeEdge = edge
        // Snapshot taken once, so every update resizes from the starting bounds rather than
        // compounding.
        window.bounds.let { resizeFrom = Bounds(it.x, it.y, it.width, it.height) }
        dragMouse = mouse()
    }

    override fun resizeUpdate() {
        val edge = resizeEdge ?: return
        val from = resizeFrom ?: return
        val start = dragMouse ?: return
        val m = mouse() ?: return
        val min = window.minimumSize
        val b = WindowResize.resize(from, edge, m.x - start.x, m.y - start.y, min.width, min.height)
        window.setBounds(b.x, b.y, b.width, b.height)
    }

    private fun mouse(): Point? =
        try {
            // The pointer can be unavailable or throw; null turns drag and resize updates into
            // no-ops.
            MouseInfo.getPointerInfo()?.location
        } catch (t: Throwable) {
            null
        }

    /** The current screen's work area: full bounds minus the screen insets. */
    private fun workArea(): Rectangle {
        // No configuration yet means the default screen is used.
        val config =
            window.graphicsConfiguration
                ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        val b = config.bounds
        val insets: Insets = Toolkit.getDefaultToolkit().getScreenInsets(config)
        // Bounds 0,0,1920,1080 with a 40 px bottom inset give 0,0,1920,1040.
        return Rectangle(
            b.x + insets.left,
            b.y + insets.top,
            b.width - insets.left - insets.right,
            b.height - insets.top - insets.bottom,
        )
    }

    private companion object {
        val log = LoggerFactory.getLogger(AwtWindowChrome::class.java)
    }
}
