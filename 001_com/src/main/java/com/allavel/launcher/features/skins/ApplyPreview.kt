package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.toUiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** Load a preview candidate, failing the pending state with a friendly reason. */
internal suspend fun SkinsService.applyPreview(load: suspend () -> SkinCandidate) {
    try {
        _sources.value = SkinSourceState(candidate = load())
    } catch (e: CancellationException) {
        // Rethrown before the general catch, because CancellationException is an Exception and
        // must not become a preview error.
        throw e
    } catch (e: Exception) {
        log.info("Skin preview failed: {}", e.toString())
        _sources.update { it.copy(loading = false, error = e.toUiText()) }
    }
}
