package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.instances.Instance

/**
 * Any failure from list becomes an empty list, indistinguishable from having no points.
 */
fun listRestorePoints(points: RestorePoints, instance: Instance): List<RestorePoint> =
    runCatching { points.list(instance.id) }.getOrDefault(emptyList())
