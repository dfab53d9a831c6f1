package com.allavel.launcher.features.aiassist.pack

import com.allavel.launcher.content.Candidate

/** A model pick resolved to its project and root candidate. */
internal data class Found(
    val s: PackSuggestion,
    val projectId: String,
    val slug: String?,
    val title: String,
    val description: String,
    val icon: String?,
    val root: Candidate,
)
