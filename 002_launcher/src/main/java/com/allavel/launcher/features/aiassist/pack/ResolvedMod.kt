package com.allavel.launcher.features.aiassist.pack

import com.allavel.launcher.content.Candidate

/** A mod resolved to its [root] candidate, together with the [dependencies] it needs. */
data class ResolvedMod(
    val root: Candidate,
    val slug: String?,
    val title: String,
    val description: String,
    val iconUrl: String?,
    val reason: String?,
    val dependencies: List<Candidate>,
)
