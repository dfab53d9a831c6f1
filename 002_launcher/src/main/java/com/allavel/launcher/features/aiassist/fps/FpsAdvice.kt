package com.allavel.launcher.features.aiassist.fps

/**
 * A validated FPS analysis: the prose summary (plain text, length-capped) and the
 * recognized cause ids the model ranked, each paired with its explanation, first = most
 * likely cause. [rejected] counts entries that were not objects or named an unknown id.
 */
data class FpsAdvice(
    val summary: String,
    val ranked: List<Pair<String, String>>,
    val rejected: Int,
)
