package com.allavel.launcher.features.aiassist.kb

/** Empreinte du crash. */
data class Fingerprint(
    val signature: String,        // signature du signal
    val minecraftVersion: String,
    val loader: String,
    val findings: List<String>,   // catégories détectées
    // noms de mods détectés
    val mods: List<String>,
)
