package com.allavel.launcher.features.modtools.search

import com.allavel.launcher.core.curseforge.CurseForgeException
import com.allavel.launcher.i18n.toUiText
import java.util.concurrent.CancellationException

/**
 * Hace UNA petición a la fuente [source]: vuelca el feed nuevo; si falla, un error limpio
 * (o el `notConfigured`) sin tocar los ítems ya cargados. Si la generación cambió mientras
 * tanto, el resultado viejo se descarta sin volcar nada ni marcar `loadedOnce`.
 */
internal suspend fun fetchSourceFeed(
    source: UnifiedSource,
    model: UnifiedSearchModel,
    query: UnifiedQuery,
    feed: ProviderFeed,
    gen: Int,
) {
    try {
        val next = when (source) {
            UnifiedSource.MODRINTH -> model.fetchModrinth(query, feed)
            UnifiedSource.CURSEFORGE -> model.fetchCurseForge(query, feed)
        }
        // Only the current generation may write, so a late reply from an older query cannot
        // overwrite a newer feed.
        if (gen == model.generation) {
            model.feeds[source] = next
            model.loadedOnce = true
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being recorded as a fetch
        // error.
        throw e
    } catch (e: Throwable) {
        if (gen == model.generation) {
            // Unconfigured CurseForge gets its own flag, not an error text.
            model.feeds[source] = if (e is CurseForgeException && e.notConfigured)
                feed.copy(loading = false, notConfigured = true)
            else
                feed.copy(loading = false, error = e.toUiText())
            model.loadedOnce = true
        }
    }
}
