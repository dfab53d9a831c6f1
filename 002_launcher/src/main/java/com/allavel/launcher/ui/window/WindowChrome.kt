package com.allavel.launcher.ui.window

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.WindowPlacement

// Puente entre el chrome de la app (CaptionHost + hit-test) y una ventana de escritorio propia.
//
// Expone el estado, el estado de preview y acciones a no-op por defecto, que las
// subclases pueden sobrescribir.
open class WindowChrome(mode: TitleBarMode) : CaptionHost {
    var mode: TitleBarMode by mutableStateOf(mode)
        protected set
    var previewPlacement: WindowPlacement by mutableStateOf(WindowPlacement.Floating)
    private var windowsFullscreen by mutableStateOf(false)
    var maximizeHover by mutableStateOf(false)
        private set
    var maximizePressed by mutableStateOf(false)
        private set
    var onFullscreen: (Boolean) -> Unit = {}

    // Por defecto manda el placement de preview; las subclases pueden sobrescribirlo.
    // Las plantillas y el hit-test leen `placement` sin saber de dónde vino.
    open val placement: WindowPlacement get() = previewPlacement

    /**
     * Derived from the overridable `placement`, so a subclass changing the placement source
     * changes this too.
     */
    val maximized: Boolean get() = placement == WindowPlacement.Maximized
    open val fullscreen: Boolean get() = windowsFullscreen
    /**
     * Hover and pressed are Compose state, so the maximize button redraws when they change.
     */
    override fun onMaximizeButton(hover: Boolean, pressed: Boolean) {
        maximizeHover = hover
        maximizePressed = pressed
    }
    /**
     * State is stored before the callback runs, so a listener reading the base `fullscreen`
     * already sees the new value.
     */
    override fun onFullscreenChanged(fullscreen: Boolean) {
        windowsFullscreen = fullscreen
        onFullscreen(fullscreen)
    }

    open fun minimize() {}
    open fun toggleMaximize() {}
    open fun close() {}
    open fun toggleFullscreen() {}
    open fun setMenuText(text: String) {}
    open fun dragStart() {}
    open fun dragUpdate() {}
    open fun resizeStart(edge: ResizeEdge) {}
    open fun resizeUpdate() {}

    /**
     * Volatile makes a geometry assigned on one thread visible to a reader on another without
     * locking.
     */
    @Volatile
    override var geometry: CaptionGeometry = CaptionGeometry.NONE
}
