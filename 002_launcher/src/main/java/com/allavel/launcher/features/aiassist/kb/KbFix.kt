package com.allavel.launcher.features.aiassist.kb

/** Correctif trouvé dans la KB pour une signature. */
data class KbFix(
    val action: String,           // ce que les joueurs ont fait
    val mod: String,              // mod concerné
    // Mod(s) détectés.
    val mods: List<String>,
    val findings: List<String>,   // catégories d'anomalie
    val reports: Int,             // nombre de signalements
)
