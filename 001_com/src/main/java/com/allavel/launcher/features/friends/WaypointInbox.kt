package com.allavel.launcher.features.friends

import com.allavel.launcher.core.AppServices
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordonnées partagées entre amis, reçues depuis l'API sociale et gardées en cache.
 * Les coordonnées de tous les serveurs sont chargées ; seules celles du serveur demandé sont rendues.
 */
class WaypointInbox(private val services: AppServices) {

    private val client = SocialClient(services.http, services.endpoints.allavelApi)
    private val lock = Mutex()
    private var cached: List<FriendWaypoint> = emptyList()
    private var fetchedAt: Long = 0L

    /**
     * Les coordonnées remises pour ce serveur. La liste est rechargée au plus toutes les 30 secondes.
     */
    suspend fun forServer(server: String): List<FriendWaypoint> = lock.withLock {
        val now = System.currentTimeMillis()
        // fetchedAt starts at 0, so the first call always loads. Fetched at 100000 ms, a call at
        // 129999 reuses the cache and one at 130000 reloads.
        if (now - fetchedAt >= 30_000L) {
            // If this throws, fetchedAt is left unchanged, so the next call tries again. Entries
            // for every server are kept here and only filtered on return.
            cached = services.allavel.authorized { client.waypoints(it) }.waypoints
            fetchedAt = now
        }
        WaypointShareLogic.forServer(cached, server)
    }

    /**
     * Accusé d'un arrivage : supprime la coordonnée côté serveur puis du cache.
     * Retourne `false` (sans rien appeler) si l'arrivage n'est pas dans la liste chargée.
     */
    suspend fun acknowledge(id: String): Boolean {
        val known = lock.withLock { cached.any { it.id == id } }
        if (!known) return false
        // Runs without holding the lock. If it throws, the entry stays in the cache.
        services.allavel.authorized { client.deleteWaypoint(it, id) }
        lock.withLock { cached = cached.filterNot { it.id == id } }
        return true
    }

    /** Partage une coordonnée avec un ami. */
    suspend fun share(body: WaypointBody): FriendWaypoint =
        services.allavel.authorized { client.shareWaypoint(it, body) }

    companion object {
        fun of(services: AppServices): WaypointInbox =
            services.feature<WaypointInbox>(WaypointInbox::class) { WaypointInbox(services) }
    }
}
