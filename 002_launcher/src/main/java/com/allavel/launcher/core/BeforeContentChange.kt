package com.allavel.launcher.core

import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.features.restorepoints.restorePoints

/**
 * Lets the restore points record the instance's state before the given install plan
 * changes its content.
 */
internal suspend fun beforeContentChange(services: AppServices, plan: InstallPlan) {
    // Suspends until the restore points return, and any failure propagates to the caller.
    services.restorePoints.beforeContentChange(plan)
}
