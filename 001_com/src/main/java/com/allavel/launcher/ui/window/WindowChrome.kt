package com.allavel.launcher.ui.window

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.WindowPlacement
import com.allavel.launcher.i18n.Language

/**
 * Contrôle de la capsule et géométrie d'interaction de façon portable.
 * Défauts no-op / géométrie vide ; les sous-classes surchargent les actions.
 */
// État Compose observable : lu par la capsule Composable (recomposée au changement).
open class WindowChrome(mode: TitleBarMode) : CaptionHost {

    /** Mode de barre de titre. Écriture réservée aux sous-classes. */
    var mode: TitleBarMode by mutableStateOf(mode)
        /**
         * Each write triggers recomposition of the capsule.
         */
        protected set

    /** État de placement RENDU — l'intention du shell. */
    var previewPlacement: WindowPlacement by mutableStateOf(WindowPlacement.Floating)

    /** Placement utilisé par la capsule ; par défaut l'intention du shell. */
    open val placement: WindowPlacement get() = previewPlacement

    /** Vrai si le placement est maximisé. */
    val maximized: Boolean get() = placement == WindowPlacement.Maximized

    /** Plein écran pour la capsule : valeur transmise via [onFullscreenChanged]. */
    open val fullscreen: Boolean get() = windowsFullscreen

    // Fullscreen RÉEL (via onFullscreenChanged).
    private var windowsFullscreen: Boolean by mutableStateOf(false)

    // Survol/appui du bouton maximize, transmis par l'hôte via onMaximizeButton.
    var maximizeHover: Boolean by mutableStateOf(false)
        /**
         * Only [onMaximizeButton] writes these flags, so the capsule reflects what the host
         * reports.
         */
        private set
    var maximizePressed: Boolean by mutableStateOf(false)
        private set

    /** Rappel invoqué à chaque changement de plein écran. */
    @set:JvmName("assignOnFullscreen")
    var onFullscreen: (Boolean) -> Unit = {}

    /** Sets the [onFullscreen] callback. */
    fun setOnFullscreen(listener: (Boolean) -> Unit) {
        onFullscreen = listener
    }

    // Géométrie de la capsule, lue depuis d'autres threads.
    @Volatile
    override var geometry: CaptionGeometry = CaptionGeometry.NONE

    /**
     * Both flags are overwritten on every call. The host must send the full hover/pressed pair,
     * not only the flag that changed.
     */
    override fun onMaximizeButton(hover: Boolean, pressed: Boolean) {
        maximizeHover = hover
        maximizePressed = pressed
    }

    /** Plein écran RÉEL transmis par l'hôte ; notifie [onFullscreen]. */
    override fun onFullscreenChanged(fullscreen: Boolean) {
        // State is written before the callback, so an [onFullscreen] handler that reads
        // [fullscreen] already sees the new value unless a subclass overrides it.
        windowsFullscreen = fullscreen
        onFullscreen(fullscreen)
    }

    // Actions de la capsule — no-op par défaut.
    open fun minimize() {}
    open fun toggleMaximize() {}
    open fun close() {}
    open fun toggleFullscreen() {}

    /** Texte du menu — no-op par défaut. */
    open fun setMenuText(text: String) {}

    /** Relabels the window menu's full-screen entry in [language]. */
    fun setLanguage(language: Language) {
        setMenuText("${TitleBarStrings.fullScreen.resolve(language)}\tF11")
    }

    // Drag — no-op par défaut.
    open fun dragStart() {}
    /**
     * Takes no position, so the base class does nothing unless a subclass overrides it.
     */
    open fun dragUpdate() {}

    // Resize — no-op par défaut.
    open fun resizeStart(edge: ResizeEdge) {}
    open fun resizeUpdate() {}
}
