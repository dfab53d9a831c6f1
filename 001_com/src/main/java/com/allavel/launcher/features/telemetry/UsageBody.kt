package com.allavel.launcher.features.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Corps d'un rapport d'usage. RIEN d'identifiant : pas d'installation_id, pas d'IP.
 * Les maps sont des maps typées (clé d'enum) → sérialisées comme objet JSON.
 */
@Serializable
internal data class UsageBody(
    val v: Int = 1,
    @SerialName("app_version") val appVersion: String,
    val os: UsageOs,
    val installer: UsageInstaller,
    val features: Map<UsageFeature, Int> = emptyMap(),
    val launches: List<UsageLaunch> = emptyList(),
)
