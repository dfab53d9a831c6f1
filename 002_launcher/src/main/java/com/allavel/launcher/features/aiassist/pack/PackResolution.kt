package com.allavel.launcher.features.aiassist.pack

/**
 * The resolver's verdict: the resolved [mods] and the [dropped] items with the reason each one did
 * not make it.
 */
data class PackResolution(
    val mods: List<ResolvedMod>,
    val dropped: List<DroppedSuggestion>,
)
