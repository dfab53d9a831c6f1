package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.instances.Instance

/**
 * Lists the instance's restore points. A failed read looks like an empty list,
 * so the page still renders.
 */
internal fun restorePointList(points: RestorePoints, instance: Instance): List<RestorePoint> =
    runCatching { points.list(instance.id) }.getOrDefault(emptyList())
