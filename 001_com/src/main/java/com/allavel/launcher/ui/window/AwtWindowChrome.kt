package com.allavel.launcher.ui.window

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.allavel.launcher.ui.window.WindowsFrame.Companion.SC_CLOSE
import com.allavel.launcher.ui.window.WindowsFrame.Companion.SC_MINIMIZE
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import javax.swing.SwingUtilities
import org.slf4j.LoggerFactory

/**
 * [WindowChrome] desktop exécuté sur le [ComposeWindow] AWT. Le mode [requested] est dégradé
 * en [TitleBarMode.SYSTEM] si la voie native échoue :
 * - [TitleBarMode.WINDOWS_CUSTOM] : frame géré par [WindowsFrame].
 * - [TitleBarMode.MAC_TRANSPARENT] : barre de titre transparente via les propriétés `apple.awt`
 *   du root pane.
 * - [TitleBarMode.UNDECORATED] : frame nu, déplacement et redimensionnement gérés ici.
 * - [TitleBarMode.SYSTEM] : décoration de l'OS.
 */
class AwtWindowChrome(
    requested: TitleBarMode,
    private val window: ComposeWindow,
    private val state: WindowState,
    private val onCloseRequest: () -> Unit,
) : WindowChrome(requested) {

    /** Frame Windows — non-null seulement si l'installation [TitleBarMode.WINDOWS_CUSTOM] a réussi. */
    private var windows: WindowsFrame? = null

    /**
     * Gesture state lives between start and update calls; each update returns early while any
     * needed field is null. dragMouse is shared by move and resize.
     */
    private val toggle = PlacementToggle()
    private var dragMouse: Point? = null
    private var dragOrigin: Point? = null
    private var resizeEdge: ResizeEdge? = null
    private var resizeFrom: Bounds? = null

    override val placement: WindowPlacement
        get() = state.placement

    // Plein écran suivi par la frame Windows si présente, sinon l'état Compose.
    override val fullscreen
        get() = if (windows != null) super.fullscreen else state.placement == WindowPlacement.Fullscreen

    /** Pose la voie du [mode] sur la fenêtre ; en cas d'échec, dégrade en
     *  [TitleBarMode.SYSTEM]. [menuText] est transmis à [WindowsFrame] en WINDOWS_CUSTOM. */
    fun install(menuText: String) {
        when (mode) {
            TitleBarMode.WINDOWS_CUSTOM -> {
                windows = WindowsFrame.install(window, this, menuText)
                // A null result means the native frame failed; windows stays null, so every later
                // call takes the Compose state path.
                if (windows == null) mode = TitleBarMode.SYSTEM
            }
            TitleBarMode.MAC_TRANSPARENT -> runCatching {
                window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
                window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
                window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
            }.onFailure {
                // On rend la main au frame décoré.
                log.warn("macOS transparent title bar unavailable", it)
                mode = TitleBarMode.SYSTEM
            }
            TitleBarMode.UNDECORATED, TitleBarMode.SYSTEM -> Unit
        }
        log.info("Title bar: {}", mode)
    }

    /**
     * Releases this chrome from its window when the window goes away: no more full-screen
     * callbacks, and commands stop going through the native frame, which unhooks itself when the
     * window is destroyed.
     */
    fun uninstall() {
        onFullscreen = {}
        windows = null
    }

    override fun minimize() {
        // Without a Windows frame, minimising goes through the Compose window state.
        windows?.sysCommand(SC_MINIMIZE) ?: run { state.isMinimized = true }
    }

    override fun toggleMaximize() {
        // The Windows frame handles maximise itself; the placement toggle below is skipped.
        windows?.let { it.toggleMaximize(); return }
        val next = toggle.toggleMaximize(state.placement)
        // En frame nu on pose explicitement les bounds maximisés sur la zone utile de l'écran.
        if (next == WindowPlacement.Maximized && mode == TitleBarMode.UNDECORATED) {
            // Work area excludes the screen insets, so the bare frame maximises inside them rather
            // than over the full monitor.
            window.maximizedBounds = workArea()
        }
        state.placement = next
    }

    override fun close() {
        windows?.sysCommand(SC_CLOSE) ?: onCloseRequest()
    }

    override fun toggleFullscreen() {
        windows?.let { it.setFullscreen(!it.fullscreen); return }
        val wasFullscreen = state.placement == WindowPlacement.Fullscreen
        state.placement = toggle.toggleFullscreen(state.placement)
        // Notifie immédiatement le nouvel état plein écran.
        onFullscreen(!wasFullscreen)
    }

    override fun setMenuText(text: String) {
        windows?.menuText = text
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
            // The pointer must move at least 6 px before a maximised window detaches.
            if (m.distance(start) < 6) return // Seuil anti-tremblement du clic simple.
            // Tirer depuis une fenêtre maximisée la détache et la recentre sous le curseur —
            // déplacement reporté après le changement de placement.
            state.placement = WindowPlacement.Floating
            // Further updates return early until the deferred block re-anchors the drag.
            dragMouse = null
            SwingUtilities.invokeLater {
                // Centres the window under the cursor, 12 px below its top edge: with width 1000
                // and cursor x 800, x becomes 300.
                window.setLocation(m.x - window.width / 2, m.y - 12)
                dragMouse = mouse()
                dragOrigin = window.location
            }
            return
        }
        // Offset from the anchor: origin (100,50), start (400,20) and mouse (430,25) give
        // (130,55).
        window.setLocation(origin.x + m.x - start.x, origin.y + m.y - start.y)
    }

    override fun resizeStart(edge: ResizeEdge) {
        resizeEdge = edge
        // Bounds are copied once, so each update is computed from the start geometry and errors do
        // not accumulate.
        window.bounds.let { resizeFrom = Bounds(it.x, it.y, it.width, it.height) }
        dragMouse = mouse()
    }

    override fun resizeUpdate() {
        val edge = resizeEdge ?: return
        val from = resizeFrom ?: return
        val start = dragMouse ?: return
        val m = mouse() ?: return
        val min = window.minimumSize
        // Deltas are measured from the press point, with the window minimum size as the lower
        // limit.
        WindowResize.resize(from, edge, m.x - start.x, m.y - start.y, min.width, min.height)
            .let { b -> window.setBounds(b.x, b.y, b.width, b.height) }
    }

    /**
     * Null when pointer info is unavailable or the lookup throws; callers then skip the update.
     */
    private fun mouse(): Point? = runCatching { MouseInfo.getPointerInfo()?.location }.getOrNull()

    // Zone utile du moniteur portant la fenêtre, en coordonnées d'écran globales (bureau
    // virtuel) — le cadre d'un maximized undecorated (cf. toggleMaximize).
    private fun workArea(): Rectangle {
        // Falls back to the default screen when the window has no graphics configuration yet.
        val config = window.graphicsConfiguration
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        val bounds = config.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(config)
        // Bounds (1920,0,1920,1080) with a 40 px bottom inset give (1920,0,1920,1040).
        return Rectangle(
            bounds.x + insets.left,
            bounds.y + insets.top,
            bounds.width - insets.left - insets.right,
            bounds.height - insets.top - insets.bottom,
        )
    }

    companion object {
        private val log = LoggerFactory.getLogger(AwtWindowChrome::class.java)
    }
}
