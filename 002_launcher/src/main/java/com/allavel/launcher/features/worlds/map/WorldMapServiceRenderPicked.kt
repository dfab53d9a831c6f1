package com.allavel.launcher.features.worlds.map

import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.game.world.map.MapDimension
import com.allavel.launcher.game.world.map.RegionTile

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Renders [picked] regions in parallel on `Dispatchers.IO`. The
 * [Semaphore] bounds how many regions are drawn at once.
 */
internal suspend fun renderPicked(
    picked: List<RegionTile>,
    permits: Semaphore,
    cache: Path,
    dimension: MapDimension,
    service: WorldMapService,
    folder: String,
    done: AtomicInteger,
    progress: TaskProgress,
    key: String,
    regions: List<RegionTile>,
    started: Long,
    job: Job,
): List<Unit> = coroutineScope {
    // One coroutine per tile, all started at once. coroutineScope returns only after every tile
    // finishes, and a failure in one cancels the others and is rethrown.
    picked.map { tile ->
        async(Dispatchers.IO) {
            // The semaphore limits how many tiles draw at the same time, not how many coroutines
            // are created.
            permits.withPermit {
                renderTile(cache, dimension, tile, service, folder, done,
                    progress, picked, key, regions, started, job)
            }
        }
    }.awaitAll()
}
