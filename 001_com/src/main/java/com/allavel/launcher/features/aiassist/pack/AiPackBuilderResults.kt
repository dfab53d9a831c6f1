/*
 * Resolves all of a draft's suggestions in parallel. Each suggestion gets its own coroutine, and
 * every coroutine receives the same gate, dropped list, source and instance. The results come back
 * in the order of the suggestions.
 */
package com.allavel.launcher.features.aiassist.pack

import com.allavel.launcher.content.ContentSource
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/** Resolves every suggestion of [draft] concurrently, handing [gate] to each resolution. */
internal suspend fun AiPackBuilder.resolveResults(
    draft: PackDraft,
    gate: Semaphore,
    minecraftVersion: String,
    loader: LoaderType,
    dropped: ArrayList<DroppedSuggestion>,
    source: ContentSource,
    instance: Instance,
): List<Result<Found?>> =
    coroutineScope {
        // An empty suggestion list gives an empty result list at once. awaitAll keeps the input
        // order, so result i belongs to suggestion i.
        draft.suggestions
            .map {
                // Each async runs inside coroutineScope, so if one throws, its siblings are
                // cancelled and the exception is rethrown.
                async {
                    resolveSuggestion(
                        it,
                        gate,
                        minecraftVersion,
                        loader,
                        dropped,
                        source,
                        instance,
                    )
                }
            }.awaitAll()
    }
