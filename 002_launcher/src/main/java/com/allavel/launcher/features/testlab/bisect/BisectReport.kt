/*
 * Bundles a finished bisect's result with its mod graph, the last failing test outcome (if any)
 * and the run's duration.
 */
package com.allavel.launcher.features.testlab.bisect

import com.allavel.launcher.game.launch.TestOutcome

data class BisectReport(
    val result: BisectResult,
    val graph: ModGraph,                       // resolves keys → titles for display
    val lastFailure: TestOutcome?,
    val durationMs: Long,
) {
    fun title(key: String): String = graph.title(key)
}
