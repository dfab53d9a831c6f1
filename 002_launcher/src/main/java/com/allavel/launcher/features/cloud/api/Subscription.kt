package com.allavel.launcher.features.cloud.api

/** One subscription as listed to this launcher. */
data class Subscription(
    val id: String,
    val name: String,
    val status: String,
    val amountCents: Long?,
    val renewsAt: String?,
    val cancelAtPeriodEnd: Boolean,
)
