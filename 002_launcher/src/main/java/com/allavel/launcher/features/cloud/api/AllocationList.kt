/*
 * Wraps a list of allocations with an optional limit that may be null.
 */
package com.allavel.launcher.features.cloud.api

data class AllocationList(
    val allocations: List<Allocation>,
    val limit: Int?,
)
