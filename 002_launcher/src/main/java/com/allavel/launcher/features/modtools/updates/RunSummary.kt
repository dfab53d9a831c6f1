/*
 * Groups a run's two counts, per-key counts and an early-stop flag.
 */
package com.allavel.launcher.features.modtools.updates

data class RunSummary(
    val checked: Int,
    val total: Int,
    val perInstance: Map<String, Int>,
    val stoppedEarly: Boolean,
)
