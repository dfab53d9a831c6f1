package com.allavel.launcher.features.compare

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind

/**
 * One mod or pack present in at least one side. [a]/[b] are null when that
 * instance doesn't have it.
 */
data class ContentRow(
    val kind: ContentKind,
    val title: String,
    val a: ContentFile?,
    val b: ContentFile?,
    val aVersion: String?,
    val bVersion: String?,
) {
    /**
     * SAME needs a known SHA-1 that matches on both sides and the same
     * enabled flag; anything else present on both sides is DIFFERENT.
     */
    val state: DiffState
        get() {
            val l = a
            val r = b
            return when {
                // An entry missing on both sides would read as ONLY_B.
                l == null -> DiffState.ONLY_B
                r == null -> DiffState.ONLY_A
                // Files without a known SHA-1 never count as SAME, even when their bytes match.
                l.sha1 != null && l.sha1 == r.sha1 && l.enabled == r.enabled -> DiffState.SAME
                else -> DiffState.DIFFERENT
            }
        }
}
