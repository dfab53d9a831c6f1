package com.allavel.launcher.features.cloud.api

/** Auto-top-up config. thresholdCents/amountCents are in cents. */
data class AutoTopup(
    val enabled: Boolean,
    val thresholdCents: Int,
    val amountCents: Int,
    val hasCard: Boolean,
    val last4: String?,
)
