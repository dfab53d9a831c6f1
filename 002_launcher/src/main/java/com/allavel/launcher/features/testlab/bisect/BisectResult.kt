/*
 * Sealed outcomes of a bisect run, each with a step count; only Found carries more: culprit keys,
 * a verified flag, library-layer culprits and a timeout flag.
 */
package com.allavel.launcher.features.testlab.bisect

import kotlin.collections.emptySet

sealed interface BisectResult {
    val steps: Int
    data class Found(
        val culprits: List<String>,
        val verified: Boolean,
        val libraryCause: Set<String> = emptySet(), // library-layer culprits
        val sawTimeouts: Boolean = false,      // the search had launches that timed out
        override val steps: Int,
    ) : BisectResult
    data class NotReproduced(override val steps: Int) : BisectResult
    data class NotModRelated(override val steps: Int) : BisectResult
}
