/*
 * Suspends while the safety client exports the data for the key, then returns that result as a
 * String.
 */
package com.allavel.launcher.features.safety

internal suspend fun exportPrivacyJson(safety: SafetyServices, key: String): String =
    safety.client.export(key)
