package com.allavel.launcher.features.modules

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.modules.market.MarketModule
import com.allavel.launcher.i18n.UiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * The debounced (re)load of the filtered module list, plus the best-effort presence
 * overlay (a failed presence read leaves the flags from the listing untouched).
 */
internal suspend fun browseTabSearchLoad(
    ui: ModulesUiState,
    manager: ModuleManager,
    loading: MutableState<Boolean>,
    error: MutableState<UiText?>,
    page: MutableState<Int>,
    items: MutableState<List<MarketModule>>,
    total: MutableState<Int>,
    live: MutableState<Map<String, Boolean>>,
) {
    delay(if (ui.query.isBlank()) 0L else 300L) // debounce keystrokes; instant on load
    loading.value = true
    error.value = null
    // A new query restarts paging, so later load-more calls fetch page 2 onward.
    page.value = 1
    try {
        val res = manager.market.list(ui.query, ui.category, ui.sort, 1)
        items.value = res.items
        total.value = res.total
        // Live flags from the listing payload first…
        live.value = res.items.associate { it.owner.id to it.owner.live }
        // …then layer presence on top when it's available.
        runCatching {
            // Blank owner ids are left out of the presence request, so those owners keep their
            // listing flag.
            val ids = res.items.map { it.owner.id }.filter { it.isNotBlank() }
            manager.market.presence(ids)
        }.onSuccess { p ->
            // Merge presence over the listing flags; owners it doesn't cover keep their flag.
            live.value = live.value + p.mapValues { it.value.live }
        }
    } catch (e: CancellationException) {
        // Rethrow so a cancelled load isn't caught below and shown as an unreachable market.
        throw e
    } catch (e: Throwable) {
        // Falls back to toString when the exception carries no message.
        error.value = UiText.of(ModulesStrings.marketUnreachable, e.message ?: e.toString())
    } finally {
        loading.value = false
    }
}
