package com.allavel.launcher.features.home

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.game.launch.GameSession
import com.allavel.launcher.game.launch.LogLine
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.game.launch.RunState
import com.allavel.launcher.game.world.RecentWorlds
import java.nio.file.Files
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Remembers where each instance was last left off (continue playing beta).
 *
 * While the beta is enabled, every live session is watched until it ends: a
 * quick-play multiplayer target is the first candidate, the session's log is
 * scanned for server connections, and the instance's most recently played
 * world is offered to [LastPlaceRules.pick]. Nothing detectable means nothing
 * remembered.
 *
 * State persists in `continue-playing.json` across restarts.
 */
class LastPlaces(private val services: AppServices) {
    private val log = LoggerFactory.getLogger(LastPlaces::class.java)
    private val store = JsonFileStore(
        services.paths.root.resolve("continue-playing.json"),
        LastPlacesFile.serializer(),
    ) { LastPlacesFile() }
    /**
     * Weak keys let ended sessions be collected with their jobs; the entry stops a session already
     * being watched from being watched again on a later emission.
     */
    private val watched = Collections.synchronizedMap(WeakHashMap<GameSession, Job>())
    private var loop: Job? = null

    val state: StateFlow<LastPlacesFile> get() = store.state

    /** Last place remembered for [instanceId], if any. */
    fun of(instanceId: String): LastPlaceEntry? = store.value.instances[instanceId]

    /** Deletes the entry remembered for [instanceId]. */
    fun forget(instanceId: String): LastPlacesFile = store.update {
        it.copy(instances = it.instances - instanceId)
    }

    /** Starts watching launches. Idempotent; inert while the beta is off. */
    @Synchronized
    fun start() {
        if (loop?.isActive == true) return
        loop = services.scope.launch {
            services.launcher.sessions.collect { sessions ->
                if (!services.settings.current.isEnabled(BetaFeature.CONTINUE_PLAYING)) return@collect
                sessions.values.forEach { session ->
                    if (!session.state.value.ended() && watched[session] == null) {
                        watched[session] = services.scope.launch { watch(session) }
                    }
                }
            }
        }
    }

    private suspend fun watch(session: GameSession) {
        // A session that ends without ever reaching Running records nothing.
        val running = session.state.first { it is RunState.Running || it.ended() }
        if (running !is RunState.Running) return
        val start = running.startedAt

        // A quick-play server is stamped with the session start. Servers found in the log get the
        // time they were seen, and a later line replaces an earlier one, so the last connection
        // wins.
        var server = session.quickPlay?.let { it as? QuickPlay.Multiplayer }?.let {
            LastPlace.Server(it.host, it.port) to start
        }
        // Log revision from which the next scan starts.
        var next = 0L

        fun scan(lines: List<LogLine>) {
            lines.forEach { line ->
                LastPlaceRules.serverOf(line)?.let { server = it to System.currentTimeMillis() }
            }
        }

        coroutineScope {
            val stream = launch {
                session.log.revision.collect {
                    scan(session.log.since(next))
                    next = it
                }
            }
            session.state.first { it.ended() }
            // The stream is stopped and joined before the final scan, so `scan` never runs
            // concurrently and `next` is stable.
            stream.cancelAndJoin()
        }
        // Catch lines written after the last collected revision.
        scan(session.log.since(next))

        val instanceId = session.instanceId
        // The world scan is disk IO: on the IO dispatcher, failures mean no world.
        val world = withContext(Dispatchers.IO) {
            runCatching {
                // A limit of 1 keeps only the instance's most recently played world.
                RecentWorlds.scan(listOf(instanceId to services.instances.gameDir(instanceId)), 1)
                    .firstOrNull()
            }.getOrNull()
        }

        val picked = LastPlaceRules.pick(
            server,
            world?.world?.let { LastPlace.World(it.folder, it.name) },
            world?.world?.lastPlayed,
            start,
        ) ?: return
        // Replaces any earlier entry for this instance.
        store.update { it.copy(instances = it.instances + (instanceId to LastPlaceEntry(picked.first, picked.second))) }
        log.debug("Last place of {}: {}", instanceId, picked.first)
    }

    /**
     * Whether the place of [entry] still exists in [instanceId]'s game dir.
     * Always true for servers: there is nothing local to ask.
     */
    fun stillThere(instanceId: String, entry: LastPlaceEntry): Boolean = when (val place = entry.place) {
        is LastPlace.Server -> true
        is LastPlace.World -> Files.isRegularFile(
            services.instances.gameDir(instanceId)
                .resolve("saves")
                .resolve(place.folder)
                .resolve("level.dat"),
        )
    }

    /**
     * Both a clean exit and a failure count as the end of a session.
     */
    private fun RunState.ended(): Boolean = this is RunState.Exited || this is RunState.Failed

    companion object {
        /** The capability accessor: one instance per [AppServices] graph. */
        fun of(services: AppServices): LastPlaces =
            services.feature(LastPlaces::class) { LastPlaces(services) }
    }
}
