/*
 * Launches one ResolveItemWorker per item as an async child of the caller's scope and waits for
 * all of them. The semaphore caps how many resolutions run at once, and the shared counter lets
 * each worker report overall progress.
 */
package com.allavel.launcher.features.instancetools

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.atomic.AtomicInteger

// Résout les candidats en parallèle, la concurrence étant bornée par `limit`.
internal class ResolveItemsBlock(
    private val items: List<TemplateItem>,
    private val limit: Semaphore,
    private val templates: InstanceTemplates,
    private val module: InstanceContent,
    private val instance: Instance,
    private val done: AtomicInteger,
    private val progress: TaskProgress,
) {
    /**
     * Results come back in the order of items, whatever order the workers finish in; if any worker
     * fails, awaitAll throws that failure.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<TemplateItem, Candidate?>> =
        items.map { item ->
            scope.async { ResolveItemWorker(limit, templates, module, instance, item, done, progress, items).invoke() }
        }.awaitAll()
}
