package com.allavel.launcher.features.modules

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.modules.market.MarketModule
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException

/** Loads the next browse page and appends the modules not already listed. */
internal suspend fun loadNextMarketPage(
    manager: ModuleManager,
    ui: ModulesUiState,
    context: FeatureContext,
    loading: MutableState<Boolean>,
    page: MutableState<Int>,
    items: MutableState<List<MarketModule>>,
    total: MutableState<Int>,
) {
    loading.value = true
    try {
        val next = manager.market.list(
            query = ui.query,
            category = ui.category,
            sort = ui.sort,
            page = page.value + 1,
        )
        // The page advances only after the fetch succeeds, so a failed request retries the same
        // page next time.
        page.value += 1
        // Items whose slug is already listed are dropped, so overlap between pages never
        // duplicates an entry.
        items.value = items.value + next.items.filter { item -> items.value.none { it.slug == item.slug } }
        total.value = next.total
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        context.services.notifier.error(e.toUiText())
    } finally {
        loading.value = false
    }
}
