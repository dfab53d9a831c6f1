/*
 * Asks the shared-instance service to check one instance and ignores any exception it throws.
 */
package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.instances.Instance

internal suspend fun checkSharedInstance(shared: SharedInstances, instance: Instance) {
    runCatching { shared.check(instance.id, true) }
}
