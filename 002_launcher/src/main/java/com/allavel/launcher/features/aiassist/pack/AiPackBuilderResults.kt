package com.allavel.launcher.features.aiassist.pack

import com.allavel.launcher.content.ContentSource
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Resolves every suggestion of [draft] concurrently, each one holding a permit of [gate]. */
internal suspend fun CoroutineScope.resolveResults(
    draft: PackDraft, gate: Semaphore, minecraftVersion: String,
    loader: LoaderType, builder: AiPackBuilder, dropped: ArrayList<DroppedSuggestion>,
    source: ContentSource, instance: Instance,
): List<Result<AiPackBuilderResolveFound>> = draft.suggestions
    .map { async { gate.withPermit { builder.resolveSuggestion(it, minecraftVersion, loader, dropped, source, instance) } } }
    .awaitAll()
