package com.allavel.launcher.features.cloud.panel

/**
 * The launcher-scoped identity the app is authenticated as, with its
 * feature flags.
 */
data class LauncherMe(
    val userName: String?,
    val email: String?,
    val keyIdentifier: String?,
    val supporterActive: Boolean,
    val referralLink: String?,
    val features: Map<String, Boolean>,
)
