package com.allavel.launcher.features.sharedfolders

/** Resultado de mover una lista de carpetas a compartidas. */
data class ShareResult(
    val moved: Int,
    val renamed: List<Pair<String, String>>,
    val duplicates: Int,
)
