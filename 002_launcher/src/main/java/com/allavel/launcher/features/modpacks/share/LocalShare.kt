package com.allavel.launcher.features.modpacks.share

import kotlinx.serialization.Serializable

/**
 * Un pack publie pour le partage local, persiste localement : son code, son url, son titre,
 * sa taille en octets et sa date de creation.
 */
@Serializable
data class LocalShare(
    val code: String,
    val url: String,
    val title: String,
    val sizeBytes: Long,
    val createdAt: Long,
)
