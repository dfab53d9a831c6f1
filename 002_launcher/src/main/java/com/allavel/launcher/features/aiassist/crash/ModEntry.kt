package com.allavel.launcher.features.aiassist.crash

import java.util.Locale

/** Entrada de un mod con sus metadatos. */
data class ModEntry(
    val ref: String,
    val fileName: String,
    val title: String,
    val version: String?,
    val modId: String?,
    val enabled: Boolean,
    val projectId: String? = null,
    val slug: String? = null,
    val versionId: String? = null,
    val author: String? = null,
) {
    /** Nombres normalizados (minúsculas, sin espacios) con los que se puede reconocer el mod. */
    val names: Set<String> by lazy {
        // Null fields are dropped, blanks filtered after trimming. For example,
        // "sodium-fabric-0.5.8.jar" yields "sodium". Names differing only in case collapse into
        // one entry.
        setOfNotNull(
            modId,
            slug,
            title,
            fileName.substringBeforeLast('.').substringBefore('-'),
        ).map { it.lowercase(Locale.ROOT).trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }
}
