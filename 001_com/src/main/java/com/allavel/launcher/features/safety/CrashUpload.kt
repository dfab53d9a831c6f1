package com.allavel.launcher.features.safety

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serializable payload carrying the pending crash reports together with app and runtime details. */
@Serializable
internal data class CrashUpload(
    @SerialName("app_version") val appVersion: String,
    val os: String,
    @SerialName("java_major") val javaMajor: Int?,
    val reports: List<PendingCrash>,
)
