/*
 * Forwards the delete to the RestorePoints store, keyed by instance id and point id.
 */
package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.instances.Instance

/** Removes the selected restore point. */
internal suspend fun restorePointDelete(points: RestorePoints, instance: Instance, point: RestorePoint) {
    // No notice follows, and any exception thrown by delete reaches the caller.
    points.delete(instance.id, point.id)
}
