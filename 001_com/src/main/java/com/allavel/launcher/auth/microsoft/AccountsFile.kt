/*
 * Serializable store of Microsoft and offline account lists, each paired with an optional active
 * id.
 */
package com.allavel.launcher.auth.microsoft

import kotlinx.serialization.Serializable

@Serializable
data class AccountsFile(
    val microsoft: List<MicrosoftAccount> = emptyList(),
    val activeMicrosoftId: String? = null,
    val offline: List<OfflineAccount> = emptyList(),
    val activeOfflineId: String? = null,
) {
    /**
     * Null when no offline id matches; duplicate ids resolve to the first.
     */
    val activeOffline: OfflineAccount? get() = offline.firstOrNull { it.id == activeOfflineId }
}
