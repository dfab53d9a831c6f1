package com.allavel.launcher.features.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Données d'usage d'un lancement : version MC, loader, modules, crash
 * éventuel et bench. `crash` et `bench` sont optionnels.
 */
@Serializable
data class UsageLaunch(
    @SerialName("mc_version") val mcVersion: String,
    val loader: UsageLoader,
    val client: Boolean,
    val modules: List<UsageModule>,
    val crashed: Boolean,
    val crash: UsageCrash? = null,
    @SerialName("perf_set") val perfSet: Boolean,
    val bench: UsageBench? = null,
)
