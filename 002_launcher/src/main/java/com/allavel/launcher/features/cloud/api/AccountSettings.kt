package com.allavel.launcher.features.cloud.api

/**
 * Both flags are non-null here, unlike the nullable Account.aiEnabled.
 */
data class AccountSettings(
    /** Global AI kill switch (defaults on). */
    val aiEnabled: Boolean,
    /** Marketing-communications opt-in (defaults on). */
    val marketingOptIn: Boolean,
)
