package com.allavel.launcher.features.cloud.api

/** Result of checking a subdomain. */
data class SubdomainCheck(
    val available: Boolean,
    val domain: String?,
    val error: String?,
)
