package com.allavel.launcher.features.modtools.check

/** Mod problems found for an instance, with the action to proceed. */
data class PendingCheck(
    val instanceId: String,
    val problems: List<ModProblem>,
    val proceed: () -> Unit,
)
