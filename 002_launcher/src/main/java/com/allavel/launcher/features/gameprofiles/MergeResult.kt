package com.allavel.launcher.features.gameprofiles

/** Resultado de una fusión: el texto resultante y qué se aplicó o se descartó. */
data class MergeResult(
    val text: String,
    val applied: Int,
    val unknownToTarget: List<String>,
    val incompatible: List<String>,
)
