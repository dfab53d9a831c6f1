package com.allavel.launcher.features.sharedinstances

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Runs block for every item concurrently, at most as many at once as permits allows.
@PublishedApi
internal suspend fun CoroutineScope.forEachParallelItems(
    items: Collection<Any?>,
    permits: Semaphore,
    block: suspend (Any?) -> Unit,
): List<Unit> = items.map { item -> async { permits.withPermit { block(item) } } }.awaitAll()
