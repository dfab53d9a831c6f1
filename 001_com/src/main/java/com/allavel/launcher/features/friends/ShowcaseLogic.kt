package com.allavel.launcher.features.friends

import com.allavel.launcher.auth.allavel.PresenceGame
import com.allavel.launcher.features.playtime.ServerTime
import com.allavel.launcher.instances.Instance

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Rules behind the showcase. [instances], [serversPlayed] and [playtimeHours] turn what this
 * launcher already tracks — instances, per-server time, total time — into what the profile
 * broadcasts. [patch] and [stale] enforce the opt-out: a section is sent only while its privacy
 * flag is on.
 */
object ShowcaseLogic {
    /** How many instances the profile lists. */
    const val MAX_INSTANCES = 5

    /** How many servers the profile lists, most-played first. */
    const val MAX_SERVERS = 10

    /** Servers played for fewer seconds than this are left out. */
    const val MIN_SERVER_SECONDS = 600L

    /** Version strings the profile accepts; anything else is dropped. */
    private val MC_VERSION = Regex("^[0-9A-Za-z][0-9A-Za-z._ +-]{0,47}$")

    /** Loader ids the profile accepts. */
    private val LOADERS = setOf("vanilla", "fabric", "quilt", "forge", "neoforge")

    /**
     * The shareable slice of [ids], in the caller's order. Names go through the same filter rich
     * presence uses; ids that match no instance are skipped.
     */
    fun instances(ids: List<String>, instances: List<Instance>): List<ShowcaseInstance> =
        ids
            .distinct()
            .mapNotNull { id -> instances.firstOrNull { it.id == id } }
            .mapNotNull { instance ->
                val name = PresenceGame.instanceName(instance.name) ?: return@mapNotNull null
                // The version must start with a letter or digit and be at most 48 characters, so
                // "1.20.1" passes and an empty string drops the instance.
                if (!MC_VERSION.matches(instance.minecraftVersion)) return@mapNotNull null
                // An unknown loader id drops the whole instance rather than sending it unlabeled.
                if (instance.loader.id !in LOADERS) return@mapNotNull null
                // Rejected and unmatched ids are dropped before the cap, so they never use up one
                // of the five slots.
                ShowcaseInstance(name, instance.minecraftVersion, instance.loader.id)
            }.take(MAX_INSTANCES)

    /**
     * The servers actually played, most-played first. Only servers [FriendsLogic.validServer]
     * accepts, deduped case-insensitively.
     */
    fun serversPlayed(servers: List<ServerTime>): List<String> =
        servers
            .sortedByDescending { it.seconds }
            .filter { it.seconds >= MIN_SERVER_SECONDS && FriendsLogic.validServer(it.server) }
            .map { it.server }
            .distinctBy { it.lowercase() }
            .take(MAX_SERVERS)

    /** Total playtime across the library, in whole hours, capped at one million. */
    fun playtimeHours(instances: List<Instance>): Int {
        // Negative playtimes count as zero, so one bad value cannot lower the total.
        val seconds = instances.sumOf { it.playtimeSeconds.coerceAtLeast(0) }
        // Hours are truncated, so 7199 seconds gives 1; the cap keeps toInt within range.
        return (seconds / 3600).coerceAtMost(1_000_000L).toInt()
    }

    /**
     * The profile PATCH for the local section toggles — or null when nothing is shared at all.
     */
    fun patch(
        privacy: FriendPrivacy,
        instances: List<ShowcaseInstance>,
        servers: List<String>,
        hours: Int,
    ): JsonObject? {
        // With every section hidden there is nothing to send, so no empty PATCH is built.
        if (!(privacy.showInstances || privacy.showServersPlayed || privacy.showPlaytime)) {
            return null
        }
        return buildJsonObject {
            // A hidden section is never sent.
            if (privacy.showInstances) {
                putJsonArray("showcase_instances") {
                    instances.forEach { instance ->
                        addJsonObject {
                            put("name", instance.name)
                            put("mc_version", instance.mcVersion)
                            put("loader", instance.loader)
                        }
                    }
                }
            }
            if (privacy.showServersPlayed) {
                putJsonArray("servers_played") {
                    servers.forEach { add(JsonPrimitive(it)) }
                }
            }
            if (privacy.showPlaytime) {
                put("playtime_hours", hours)
            }
        }
    }

    /**
     * Whether a shared section of the saved showcase differs from what should be shown now.
     */
    fun stale(
        me: FriendsMe,
        instances: List<ShowcaseInstance>,
        servers: List<String>,
        hours: Int,
    ): Boolean {
        val privacy = me.privacy
        return when {
            // Hidden sections are ignored even when they differ, so toggling one off alone never
            // marks the showcase stale.
            privacy.showInstances && me.showcase.instances != instances -> true
            privacy.showServersPlayed && me.showcase.serversPlayed != servers -> true
            privacy.showPlaytime && me.showcase.playtimeHours != hours -> true
            else -> false
        }
    }
}
