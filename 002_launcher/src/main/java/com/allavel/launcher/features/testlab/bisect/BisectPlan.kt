package com.allavel.launcher.features.testlab.bisect

data class BisectPlan(
    val graph: ModGraph,
    val skippedDisabled: Int,                  // disabled mods left out of the run set
) {
    val units: Int get() = graph.units.size
    val mods: Int get() = graph.nodes.size
    /**
     * Recomputed from units on every read, and left out of equals and copy.
     */
    val estimatedTests: Int get() = BisectEngine.estimate(units)
}
