package com.allavel.launcher.content

/**
 * One selectable version of a candidate, with its date and changelog.
 */
data class VersionChoice(
    val candidate: Candidate,
    /** Время публикации (ms) — для сортировки и проверки даунгрейда; null, если неизвестно. */
    val publishedAt: Long?,
    val changelog: String?,
    val format: ChangelogFormat,
    /** Совместима с этой сборкой; несовместимые показываются только при showAll. */
    val compatible: Boolean,
)
