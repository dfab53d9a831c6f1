package com.allavel.launcher.features.safety

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One launcher signed in to the account, as `GET /v1/devices` lists it. */
@Serializable
data class LauncherDevice(
    val id: String,
    val name: String? = null,
    val platform: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("last_seen") val lastSeen: String? = null,
    /** The device making the request. */
    val current: Boolean = false,
    /** Signed out from another device; it stays listed until it next connects. */
    @SerialName("signed_out") val signedOut: Boolean = false,
)
