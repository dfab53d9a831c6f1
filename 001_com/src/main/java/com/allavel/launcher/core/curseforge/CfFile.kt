/*
 * Models a file record decoded with kotlinx.serialization, where every field except id and modId
 * has a default, so JSON missing those keys still decodes. Computed properties derive a checked
 * lowercase SHA-1, the Minecraft-style version tags, and deduplicated dependency mod ids split by
 * relation type.
 */
package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

@Serializable
data class CfFile(
    val id: Int,
    val modId: Int,
    val displayName: String = "",
    val fileName: String = "",
    val releaseType: Int = 1,
    val fileStatus: Int = 0,
    val hashes: List<CfHash> = emptyList(),
    val fileDate: String = "",
    val fileLength: Long = 0,
    val downloadCount: Long = 0,
    val downloadUrl: String? = null,
    val gameVersions: List<String> = emptyList(),
    val dependencies: List<CfDependency> = emptyList(),
    val fileFingerprint: Long = 0,
    val isAvailable: Boolean = true,
    val isServerPack: Boolean = false,
) {
    val sha1: String?
        get() {
            // Uses the first hash with algorithm code 1, lowercased, and returns null when no such
            // hash exists.
            val h = hashes.firstOrNull { it.algo == HASH_SHA1 }?.value?.lowercase() ?: return null
            // Only exactly 40 hex characters pass, so a truncated or padded value yields null.
            return h.takeIf { HEX40.matches(it) }
        }

    /**
     * Keeps tags such as "1.20.1", "1.21-pre2" or snapshot "23w45a" and drops any other game
     * version entries.
     */
    val minecraftVersions: List<String>
        get() = gameVersions.filter { it.matches(MC_VERSION) }

    /**
     * distinct keeps first-occurrence order, so repeated entries for one mod give a single id.
     */
    val requiredDependencies: List<Int>
        get() = dependencies.filter { it.relationType == RELATION_REQUIRED }
            .map { it.modId }
            .distinct()

    val optionalDependencies: List<Int>
        get() = dependencies.filter { it.relationType == RELATION_OPTIONAL }
            .map { it.modId }
            .distinct()

    companion object {
        const val HASH_SHA1 = 1
        const val RELATION_OPTIONAL = 2
        const val RELATION_REQUIRED = 3
        const val RELATION_INCOMPATIBLE = 5
        private val HEX40 = Regex("^[0-9a-f]{40}$")
        val MC_VERSION = Regex("^\\d+(\\.\\d+)+(-(pre|rc)\\d+)?$|^\\d{2}w\\d{2}[a-z]$")
    }
}
