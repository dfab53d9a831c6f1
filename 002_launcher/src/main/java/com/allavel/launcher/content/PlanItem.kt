package com.allavel.launcher.content

import java.nio.file.Path

/**
 * An empty replaces list means nothing on disk is removed for this item.
 */
data class PlanItem(
    val candidate: Candidate,
    val dir: Path,
    val replaces: List<Path> = emptyList(),
    /** Remplace un fichier désactivé : la nouvelle version reste désactivée. */
    val keepDisabled: Boolean = false,
    /** Élément tiré en dépendance requise (vs choix explicite de l'utilisateur). */
    val dependency: Boolean = false,
    /** Quand [dependency] : nom du projet qui tire cette dépendance (affichage "Requis par X"). */
    val neededBy: String? = null,
    /** Élément optionnel. */
    val optional: Boolean = false,
) {
    val isUpdate get() = dependency && replaces.isNotEmpty()
}
