package com.allavel.launcher.core

import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.features.restorepoints.restorePoints

/**
 * Lets the restore-point service record a content-change restore point before an install plan is applied.
 */
class ContentChangeRestorer(private val services: AppServices) {
    suspend operator fun invoke(plan: InstallPlan) {
        // Failures from the restore-point service are not caught here and reach the caller.
        services.restorePoints.beforeContentChange(plan)
    }
}
