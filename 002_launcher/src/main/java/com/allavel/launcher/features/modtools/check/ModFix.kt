package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.features.safety.MalwareFinding
import java.nio.file.Path

/** Une action proposée après une vérification automatique. */
sealed interface ModFix {

    /** Installer une dépendance manquante, identifiée par son modId, requise par les mods listés. */
    data class InstallDependency(val modId: String, val requiredBy: List<Path> = emptyList()) : ModFix

    /** Désactiver un mod problématique. */
    data class Disable(val path: Path, val label: String) : ModFix

    /** Mettre le mod en quarantaine, avec les détections qui l'ont signalé. */
    data class Quarantine(val path: Path, val label: String, val findings: List<MalwareFinding>) : ModFix

    /** Basculer vers un Java d'un autre major. */
    data class UseJava(val major: Int) : ModFix

    /** Ouvrir une recherche Modrinth pour ce mod. */
    data class SearchModrinth(val modId: String) : ModFix
}
