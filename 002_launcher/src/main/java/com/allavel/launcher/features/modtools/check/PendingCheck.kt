package com.allavel.launcher.features.modtools.check

/**
 * Problems found for instanceId; calling proceed continues the launch.
 */
data class PendingCheck(
    val instanceId: String,
    val problems: List<ModProblem>,
    /** Continue le lancement. */
    val proceed: () -> Unit,
)
