package com.allavel.launcher.features.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body of one usage-telemetry beacon. Fields are serialised in
 * declaration order.
 */
@Serializable
data class UsageBody(
    val v: Int = 1,
    @SerialName("app_version") val appVersion: String,
    val os: UsageOs,
    val installer: UsageInstaller,
    val features: Map<UsageFeature, Int> = emptyMap(),
    val launches: List<UsageLaunch> = emptyList(),
)
