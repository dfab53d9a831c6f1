package com.allavel.launcher.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Couleurs non couvertes par le schéma Material 3 : couleur d'accent,
 * teintes sémantiques et couleurs d'affichage des logs, plus un
 * indicateur de thème sombre.
 */
@Immutable
data class ExtendedColors(
    /** Couleur d'accentuation. */
    val accent: Color,
    /** Texte/icône posé sur [accent]. */
    val onAccent: Color,
    /** Conteneur d'accent doux (fond teinté). */
    val accentContainer: Color,
    /** Contenu posé sur [accentContainer]. */
    val onAccentContainer: Color,
    /** Couleur d'avertissement. */
    val warning: Color,
    /** Couleur d'erreur pour l'affichage des logs. */
    val logError: Color,
    /** Couleur d'avertissement pour l'affichage des logs. */
    val logWarn: Color,
    /** Couleur d'information pour l'affichage des logs. */
    val logInfo: Color,
    /** Couleur de debug pour l'affichage des logs. */
    val logDebug: Color,
    /** Thème sombre ? */
    val isDark: Boolean,
)
