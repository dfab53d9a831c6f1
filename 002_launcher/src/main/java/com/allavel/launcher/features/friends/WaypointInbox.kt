package com.allavel.launcher.features.friends

import com.allavel.launcher.core.AppServices
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared access point for teleport waypoints shared by friends. Fetched waypoints are cached for
 * [WaypointShareLogic.CACHE_MS] and guarded by a mutex.
 */
class WaypointInbox(private val services: AppServices) {
    private val client = SocialClient(services.http, services.endpoints.allavelApi)
    private val lock = Mutex()
    private var cached: List<FriendWaypoint> = emptyList()
    private var fetchedAt = 0L

    /** Waypoints for [server], refetched once the cache is older than [WaypointShareLogic.CACHE_MS]. */
    suspend fun forServer(server: String): List<FriendWaypoint> {
        return lock.withLock {
            val now = System.currentTimeMillis()
            // fetchedAt starts at 0, so the first call always fetches. Fetching under the lock
            // makes concurrent callers wait for one request; if it throws, cache and timestamp
            // stay unchanged and the next call retries.
            if (now - fetchedAt >= WaypointShareLogic.CACHE_MS) {
                val fetched = services.allavel.authorized { client.waypoints(it) }
                cached = fetched.waypoints
                fetchedAt = now
            }
            WaypointShareLogic.forServer(cached, server)
        }
    }

    /** Deletes a waypoint; only waypoints present in the cache are deleted, otherwise `false`. */
    suspend fun acknowledge(id: String): Boolean {
        // The lock covers only the check, not the network delete. If the delete throws, the entry
        // stays cached and true is not returned.
        if (lock.withLock { cached.none { it.id == id } }) return false
        services.allavel.authorized { client.deleteWaypoint(it, id) }
        lock.withLock { cached = cached.filterNot { it.id == id } }
        return true
    }

    suspend fun share(body: WaypointBody): FriendWaypoint =
        services.allavel.authorized { client.shareWaypoint(it, body) }

    companion object {
        fun of(services: AppServices): WaypointInbox =
            services.feature(WaypointInbox::class) { WaypointInbox(services) }
    }
}
