/*
 * Runs world map rendering as background tasks and publishes per-map progress through a StateFlow
 * keyed by instance, folder and dimension. world() reads a world's dimensions, markers and data
 * version with no beta check, while render() checks the beta setting inside the task. A render
 * lists the regions off the main thread, keeps those nearest the center, and renders them on IO
 * with at most THREADS holding a permit at once. Each region that finishes, whether cached,
 * rendered or failed, goes through one atomic update of the shared state and then reports
 * progress.
 */
package com.allavel.launcher.features.worlds.map

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.features.worlds.worlds
import com.allavel.launcher.game.world.WorldInfo
import com.allavel.launcher.game.world.map.MapDimension
import com.allavel.launcher.game.world.map.RegionTile
import com.allavel.launcher.game.world.map.WorldMap
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Ties the map pipeline to the [BackgroundTasks] runner and the world
 * listing. Regions are rendered on a bounded pool.
 */
class WorldMapService(private val services: AppServices) {

    internal val log: Logger = LoggerFactory.getLogger(WorldMapService::class.java)

    /** Render state per map, keyed by [renderKey]. */
    private val _renders = MutableStateFlow<Map<String, MapRender>>(emptyMap())
    /**
     * Read-only view for observers; only this class writes through _renders.
     */
    val renders: StateFlow<Map<String, MapRender>> = _renders.asStateFlow()

    /** Per-world map cache folder under the launcher cache. */
    fun cacheDir(instanceId: String, folder: String): Path {
        // Both names must pass isSafeFileName, or require throws IllegalArgumentException; inside
        // render this fails the task after the beta check.
        require(SafePaths.isSafeFileName(instanceId) && SafePaths.isSafeFileName(folder)) { "Bad map cache path" }
        return services.paths.cache.resolve("maps").resolve(instanceId).resolve(folder)
    }

    fun worldDir(instanceId: String, folder: String): Path =
        services.worlds.worldDir(instanceId, folder)

    /**
     * Not gated behind the beta toggle; only [render] is.
     */
    fun world(instanceId: String, folder: String): MapWorld {
        val dir = worldDir(instanceId, folder)
        // Any failure while reading yields a null version rather than an error, so the world still
        // lists.
        val version = runCatching { WorldInfo.read(dir, false).dataVersion }.getOrNull()
        // supported holds for a null version or one of at least 2844; for example, 2843 gives
        // false.
        return MapWorld(
            dimensions = WorldMap.dimensions(dir),
            markers = WorldMap.markers(dir),
            // Unknown version: assume the modern format.
            supported = version == null || version >= 2844,
            dataVersion = version,
        )
    }

    fun renderKey(instanceId: String, folder: String, dimension: String): String =
        "$instanceId/$folder/$dimension"

    /**
     * Renders the regions nearest to the center, or up to [MAX_ALL] of them
     * with [all]. Cached tiles are reused instead of rendered again.
     */
    fun render(
        instanceId: String,
        folder: String,
        worldName: String,
        dimension: MapDimension,
        centerX: Double,
        centerZ: Double,
        all: Boolean = false,
    ): Job {
        // This state key uses slashes, unlike the task key, so both can be built from the same
        // three parts without clashing.
        val stateKey = renderKey(instanceId, folder, dimension.id)
        return services.tasks.launch(
            key = taskKey(instanceId, folder, dimension.id),
            group = "world",
            title = UiText.of(WorldMapStrings.rendering, worldName),
        ) { progress ->
            if (!services.settings.current.isEnabled(BetaFeature.WORLD_MAP)) {
                // The toggle is read when the task runs, so turning it off fails the task rather
                // than the call to render.
                throw UserFacingException(UiText.of(WorldMapStrings.betaOff))
            }
            val started = System.currentTimeMillis()
            val cache = cacheDir(instanceId, folder)
            val available = withContext(Dispatchers.IO) { WorldMap.regions(dimension) }
            val wanted = WorldMap
                .ordered(available, centerX, centerZ)
                .take(if (all) MAX_ALL else FIRST_PASS)
            // Tiles from an earlier render of the same key are kept so the map shows them at once;
            // the counters start again from MapRender's defaults.
            _renders.update { it + (stateKey to MapRender(it[stateKey]?.tiles ?: emptyMap(), available.size, wanted.size)) }

            // Completions arrive from parallel coroutines, so the count is atomic.
            val done = AtomicInteger()
            // Lets renderTile stop once this task is cancelled.
            val ownJob = currentCoroutineContext()[Job]
            // Every region's async starts at once; the permits limit how many do work at the same
            // time.
            val pool = Semaphore(THREADS)

            fun finished(
                region: RegionTile,
                png: Path?,
                chunks: Int,
                skipped: Int,
                unsupported: Int,
            ) {
                val count = done.incrementAndGet()
                // Counter, tiles and timing change in one update.
                _renders.update { current ->
                    val render = current[stateKey] ?: MapRender(total = available.size, planned = wanted.size)
                    current + (stateKey to render.copy(
                        tiles = if (png != null) render.tiles + ((region.x to region.z) to png) else render.tiles,
                        done = count,
                        chunks = render.chunks + chunks,
                        skippedChunks = render.skippedChunks + skipped,
                        unsupportedChunks = render.unsupportedChunks + unsupported,
                        failedRegions = render.failedRegions + if (png == null) 1 else 0,
                        millis = System.currentTimeMillis() - started,
                    ))
                }
                // The divisor is at least 1; for example, 12 done of 49 reports about 0.245.
                progress.report(count.toFloat() / wanted.size.coerceAtLeast(1), UiText.of(WorldMapStrings.regionsDone, count, wanted.size))
            }

            // Waits for every region; awaitAll rethrows the first failure that escapes a region
            // and cancels the rest.
            coroutineScope {
                wanted.map { region ->
                    async(Dispatchers.IO) {
                        pool.withPermit {
                            // Regions still waiting for a permit after cancellation return without
                            // being counted.
                            if (!isActive) return@withPermit
                            val cached = WorldMap.cached(cache, dimension, region)
                            if (cached != null) {
                                finished(region, cached, 0, 0, 0)
                                return@withPermit
                            }
                            try {
                                // The lambda lets renderTile poll for cancellation; with no Job in
                                // the context, it counts as active.
                                val (png, stats) = WorldMap.renderTile(cache, dimension, region) { ownJob?.isActive ?: true }
                                finished(region, png, stats.chunks, stats.chunksSkipped, stats.chunksUnsupported)
                            } catch (cancelled: CancellationException) {
                                // Rethrown so cancellation ends the task instead of counting as a
                                // failed region.
                                throw cancelled
                            } catch (e: Exception) {
                                // A failing region is counted as failed; the
                                // rest of the pass goes on.
                                log.warn("Map: region {} of {} could not be rendered: {}", region.file.fileName, folder, e.toString())
                                // A null png adds one to failedRegions and leaves the tiles
                                // unchanged.
                                finished(region, null, 0, 0, 0)
                            }
                        }
                    }
                }.awaitAll()
            }
            val finalState = _renders.value[stateKey]
            // The chunk total comes from the shared state, so it is null if the entry is gone.
            log.info("Map of {}/{} {}: {} regions ({} chunks) in {} ms", instanceId, folder, dimension.id, wanted.size, finalState?.chunks, System.currentTimeMillis() - started)
            // The task's result is null.
            null
        }
    }

    /**
     * With 8 cores THREADS is 4, with 2 cores it is 1, and with 16 cores it is capped at 4.
     */
    companion object {
        fun taskKey(instanceId: String, folder: String, dimension: String): String =
            "map-render:$instanceId:$folder:$dimension"

        /** Regions rendered on a normal pass, nearest to the center first. */
        const val FIRST_PASS = 49
        /**
         * Cap on regions for an all pass, applied after nearest-first ordering.
         */
        const val MAX_ALL = 1024

        /** Half the cores, between 1 and 4. */
        val THREADS = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4)
    }
}
