package com.allavel.launcher.ui.window

// Resultado del hit-test (sin AWT): dónde cae un punto de la ventana.
enum class WindowHit {
    /**
     * Edge values come back only when the window is neither maximized nor fullscreen.
     */
    CLIENT, CAPTION, MAXIMIZE,
    TOP, TOP_LEFT, TOP_RIGHT, LEFT, RIGHT, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT,
}
