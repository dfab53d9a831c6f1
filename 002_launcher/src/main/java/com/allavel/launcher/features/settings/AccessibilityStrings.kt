/*
 * Holds the fixed English and Spanish wording for the accessibility settings card, with each Tr
 * given the English text first and the Spanish second. It covers the high-contrast, reduced-motion
 * and follow-system switches with their hints, the font choice, and the interface and text size
 * controls with their reset actions. Some entries are format patterns that expect one whole
 * percentage.
 */
package com.allavel.launcher.features.settings

import com.allavel.launcher.i18n.Tr

/**
 * Textos de la tarjeta «Accesibilidad».
 */
object AccessibilityStrings {
    val title = Tr("Accessibility", "Accesibilidad")
    val highContrast = Tr("High contrast", "Alto contraste")
    val highContrastHint = Tr(
        "Black and white colours with stronger borders. Replaces the accent colour and the background image.",
        "Colores en blanco y negro con bordes más marcados. Sustituye el color de acento y la imagen de fondo.",
    )
    /**
     * Format pattern with one %d for the percentage, where %% prints a literal percent sign, so
     * 125 gives "Interface size: 125%".
     */
    val uiScale = Tr("Interface size: %d%%", "Tamaño de la interfaz: %d%%")
    /** Nombre y valor del control de tamaño de la interfaz, por separado. */
    val uiScaleLabel = Tr("Interface size", "Tamaño de la interfaz")
    /**
     * This is the value half of the separate label and value pair, written out in words, so 125
     * formats as "125 percent" next to uiScaleLabel.
     */
    val uiScaleValue = Tr("%d percent", "%d por ciento")
    val reducedMotion = Tr("Reduce motion", "Reducir movimiento")
    val reducedMotionHint = Tr(
        "Turns off screen transitions and expanding animations and shows static busy indicators.",
        "Desactiva las transiciones entre pantallas y las animaciones al desplegar, y muestra indicadores de espera estáticos.",
    )
    /**
     * The hint below describes this switch turning reduce motion on while the operating system's
     * animations are off.
     */
    val followSystem = Tr("Follow the system's animation setting", "Seguir el ajuste de animaciones del sistema")
    val followSystemHint = Tr(
        "Reduce motion also turns on while animations are off in Windows, macOS or GNOME.",
        "Reducir movimiento también se activa mientras las animaciones estén desactivadas en Windows, macOS o GNOME.",
    )

    val font = Tr("Font", "Fuente")
    val fontDefault = Tr("Standard (Inter)", "Estándar (Inter)")
    val fontReadable = Tr("Extra readable (wide letters, more spacing)", "Más legible (letras anchas, más espacio)")
    val fontDyslexic = Tr("Dyslexia-friendly (OpenDyslexic when installed)", "Para la dislexia (OpenDyslexic si está instalada)")
    val fontHint = Tr("Uses a font installed on this computer; Chinese, Japanese and Korean keep their system font.", "Usa una fuente instalada en este ordenador; el chino, el japonés y el coreano mantienen su fuente del sistema.")
    /**
     * Uses the same %d%% pattern as uiScale, so 90 yields "Text size: 90%". textScaleLabel below
     * is the plain label without a number.
     */
    val textScale = Tr("Text size: %d%%", "Tamaño del texto: %d%%")
    val textScaleLabel = Tr("Text size", "Tamaño del texto")
    val uiScaleReset = Tr("Reset interface size", "Restablecer el tamaño de la interfaz")
    val textScaleReset = Tr("Reset text size", "Restablecer el tamaño del texto")
}
