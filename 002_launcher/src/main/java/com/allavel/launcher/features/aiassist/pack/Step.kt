/*
 * Sealed set of pack stages; Resolving holds a count, and Review pairs a draft with its
 * resolution.
 */
package com.allavel.launcher.features.aiassist.pack

internal sealed interface Step {
    data object Form : Step

    data object Asking : Step

    data class Resolving(
        val count: Int,
    ) : Step

    data class Review(
        val draft: PackDraft,
        val resolution: PackResolution,
    ) : Step
}
