package com.allavel.launcher.auth.microsoft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Device-code response of the Microsoft OAuth endpoint: the code the user enters at
 * [verificationUri], and how long ([expiresIn], seconds) and how often ([interval], seconds) the
 * token endpoint may be polled.
 */
@Serializable
data class DeviceCode(
    @SerialName("device_code") val deviceCode: String,
    @SerialName("user_code") val userCode: String,
    @SerialName("verification_uri") val verificationUri: String,
    @SerialName("expires_in") val expiresIn: Long = 900,
    val interval: Int = 5,
    val message: String? = null,
)
