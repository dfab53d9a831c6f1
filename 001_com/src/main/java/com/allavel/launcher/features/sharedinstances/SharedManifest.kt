package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Représentation JSON du manifest d'une instance partagée. */
@Serializable
data class SharedManifest(
    val format: Int = 1,
    val minecraft: String,
    val loader: String,
    @SerialName("loader_version") val loaderVersion: String? = null,
    // Ids des catégories du manifest.
    val categories: List<String>,
    val files: List<SharedFile>,
    /** Dossiers **vides** à recréer, listés à part de `files`.
     *  Vide par défaut. */
    val folders: List<String> = emptyList(),
)
