package com.allavel.launcher.features.cloud.api

/** Custom domains together with eligibility and the allowed maximum. */
data class CustomDomains(
    val eligible: Boolean,
    val domains: List<CustomDomain>,
    val max: Int,
)
