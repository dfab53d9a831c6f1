package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.instances.Instance

/**
 * Sends no notice, and any failure from delete reaches the caller.
 */
suspend fun deleteRestorePoint(points: RestorePoints, instance: Instance, point: RestorePoint) {
    points.delete(instance.id, point.id)
}
