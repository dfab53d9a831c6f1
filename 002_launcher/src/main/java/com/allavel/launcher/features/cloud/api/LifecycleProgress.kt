/*
 * Progress snapshot of a lifecycle action; fields other than action and stepName are nullable.
 */
package com.allavel.launcher.features.cloud.api

data class LifecycleProgress(
    val action: String,
    val stepName: String,
    val step: Int?,
    val totalSteps: Int?,
    val percentage: Int?,
    val detail: String?,
    val queuePosition: Int?,
    val etaSeconds: Int?,
    val error: String?,
) {
    /**
     * True only for these three exact, case-sensitive action strings.
     */
    val active: Boolean get() = action in setOf("hibernating", "waking", "migrating")
}
