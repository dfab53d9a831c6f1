package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Proposes an item for every catalog mod concurrently. */
internal suspend fun PerformanceBoost.planItems(
    catalog: List<BoostMod>,
    instance: Instance,
    installed: BoostRules.Installed,
    installedProjects: Set<String>,
): List<BoostItem> = coroutineScope {
    // All proposals start at once. awaitAll keeps catalog order, and one failing proposal cancels
    // the rest and rethrows.
    catalog.map { mod ->
        async { propose(instance, mod, installed, installedProjects) }
    }.awaitAll()
}
