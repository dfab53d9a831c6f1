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

/** Pure projection/filter rules for the friend showcase. */
object ShowcaseLogic {
    const val MAX_INSTANCES = 5
    const val MAX_SERVERS = 10
    /**
     * 600 seconds; a server with exactly ten minutes is kept.
     */
    const val MIN_SERVER_SECONDS = 10 * 60L
    /**
     * Starts with a letter or digit and is at most 48 characters in all.
     */
    private val MC_VERSION = Regex("^[0-9A-Za-z][0-9A-Za-z._ +-]{0,47}$")
    private val LOADERS = setOf("vanilla", "fabric", "quilt", "forge", "neoforge")

    /**
     * Output follows the order of ids. Duplicate or unknown ids are skipped, and the cap of five
     * applies after invalid instances are dropped.
     */
    fun instances(ids: List<String>, instances: List<Instance>): List<ShowcaseInstance> =
        ids.distinct().mapNotNull { id -> instances.firstOrNull { it.id == id } }.mapNotNull { inst ->
            val name = PresenceGame.instanceName(inst.name) ?: return@mapNotNull null
            // Instances whose version or loader fail these checks are left out rather than sent.
            if (!MC_VERSION.matches(inst.minecraftVersion) || inst.loader.id !in LOADERS) return@mapNotNull null
            ShowcaseInstance(name, inst.minecraftVersion, inst.loader.id)
        }.take(MAX_INSTANCES)

    /**
     * Top server connections by playtime. Only servers with ten or more minutes
     * of observed playtime are kept.
     */
    fun serversPlayed(servers: List<ServerTime>): List<String> =
        servers.sortedByDescending { it.seconds }
            .filter { it.seconds >= MIN_SERVER_SECONDS && FriendsLogic.validServer(it.server) }
            .map { it.server }.distinctBy { it.lowercase() }.take(MAX_SERVERS)

    /** Total playtime in whole hours, capped at 1,000,000. */
    fun playtimeHours(instances: List<Instance>): Int =
        (instances.sumOf { it.playtimeSeconds.coerceAtLeast(0L) } / 3_600L).coerceAtMost(1_000_000L).toInt()

    /**
     * Field-presence patch for only enabled fields. `null` when no field is enabled.
     */
    fun patch(
        privacy: FriendPrivacy,
        instances: List<ShowcaseInstance>,
        servers: List<String>,
        hours: Int,
    ): JsonObject? = if (!privacy.showInstances && !privacy.showServersPlayed && !privacy.showPlaytime) null
    else buildJsonObject {
        // Disabled fields are left out of the object entirely, not sent empty.
        if (privacy.showInstances) putJsonArray("showcase_instances") { instances.forEach { addJsonObject {
            put("name", it.name); put("mc_version", it.mcVersion); put("loader", it.loader)
        } } }
        if (privacy.showServersPlayed) putJsonArray("servers_played") { servers.forEach { add(JsonPrimitive(it)) } }
        if (privacy.showPlaytime) put("playtime_hours", hours)
    }

    /**
     * Only enabled fields are compared. List comparison depends on order, so a reordered list
     * counts as stale.
     */
    fun stale(me: FriendsMe, instances: List<ShowcaseInstance>, servers: List<String>, hours: Int): Boolean {
        val p = me.privacy
        return (p.showInstances && me.showcase.instances != instances) ||
            (p.showServersPlayed && me.showcase.serversPlayed != servers) ||
            (p.showPlaytime && me.showcase.playtimeHours != hours)
    }
}
