/*
 * Erases the data held under the given key for one privacy category by calling the safety client.
 */
package com.allavel.launcher.features.safety

internal suspend fun erasePrivacyJson(safety: SafetyServices, category: PrivacyCategory, key: String) {
    safety.client.erase(key, listOf(category))
}
