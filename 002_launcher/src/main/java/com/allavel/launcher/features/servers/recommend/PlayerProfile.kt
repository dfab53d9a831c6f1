package com.allavel.launcher.features.servers.recommend

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.instances.Instance
import kotlin.math.ln

/**
 * Everything the launcher knows about its player that can personalise a
 * server ranking, derived from local data: the instance library and the
 * modpack versions the player already has installed (content manifest plus
 * Modrinth modpack instances).
 *
 * [versionWeight] keys are the Minecraft versions of the instances.
 */
data class PlayerProfile(
    val instances: List<Instance>,
    /** Minecraft version → affinity weight. */
    val versionWeight: Map<String, Double>,
    /** modpack version ids the player already has locally. */
    val installedModpackVersions: Set<String>,
) {
    /**
     * Base 1.0 keeps a never-played instance counting; playtime adds log-scaled hours and recent
     * play adds 1.0. Example: 10 h, last played 3 days ago → 1 + ln(11) + 1 ≈ 4.40.
     */
    fun weight(instance: Instance, now: Long): Double {
        val hours = instance.playtimeSeconds / 3600.0
        // A null lastPlayedAt never earns the recent bonus.
        val recent = instance.lastPlayedAt?.let { now - it <= RECENT_DAYS * 86_400_000L } == true
        return 1.0 + ln(1.0 + hours) + (if (recent) 1.0 else 0.0)
    }

    /**
     * Null when there are no instances. On a tie the version of the earliest instance in the list
     * wins, since groupBy keeps first-seen order.
     */
    val topVersion: String? get() = versionWeight.maxByOrNull { it.value }?.key

    companion object {
        /** Inclusive window for the "recently played" bonus. */
        const val RECENT_DAYS = 14

        /**
         * Builds the profile from the live state. [modpackInstalls] maps a
         * modpack versionId to the instanceId it was installed into; entries
         * whose instance no longer exists are dropped. The version ids of
         * Modrinth modpack instances are merged in too.
         */
        fun of(
            instances: List<Instance>,
            modpackInstalls: Map<String, String>,
            now: Long = System.currentTimeMillis(),
        ): PlayerProfile {
            val alive = instances.map { it.id }.toSet()
            val fromManifest = modpackInstalls.filterValues { it in alive }.keys
            val fromInstances = instances.mapNotNull { instance ->
                instance.modpack?.takeIf { it.provider == ContentProvider.MODRINTH }?.versionId
            }
            // Set union, so a version id found in both sources appears once.
            val all = fromManifest + fromInstances

            // weight never reads versionWeight, so a profile with an empty map is enough to score
            // instances before the real map exists.
            val empty = PlayerProfile(instances, emptyMap(), all)
            val byVersion = instances.groupBy { it.minecraftVersion }
                .mapValues { (_, list) -> list.sumOf { empty.weight(it, now) } }

            return PlayerProfile(
                instances = instances,
                versionWeight = byVersion,
                installedModpackVersions = all,
            )
        }
    }
}
