package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.ContentProvider

/**
 * Angebot fuer eine fehlende Abhaengigkeit: der gefundene Kandidat mit
 * Titel, Autor und Quelle.
 */
data class DependencyOffer(
    val modId: String,
    val candidate: Candidate,
    val title: String,
    val author: String?,
    val provider: ContentProvider,
)
