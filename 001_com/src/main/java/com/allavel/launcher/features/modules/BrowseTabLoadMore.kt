/*
 * Fetches the page after the current one for the UI's query, category and sort, appends entries
 * whose slug isn't yet listed and takes the new total; loading is cleared in every outcome.
 */
package com.allavel.launcher.features.modules

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.modules.market.MarketModule
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException

/** Appends the next page to the Browse module list, skipping slugs already shown. */
internal suspend fun browseTabLoadMore(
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
        val res = manager.market.list(ui.query, ui.category, ui.sort, page.value + 1)
        // Advanced only after a successful fetch, so a failed request retries the same page.
        page.value = page.value + 1
        // Shown [a, b] plus page [b, c] gives [a, b, c].
        items.value = items.value + res.items.filter { n -> items.value.none { it.slug == n.slug } }
        total.value = res.total
    } catch (e: CancellationException) {
        // Rethrown so that cancellation skips the error notice.
        throw e
    } catch (e: Throwable) {
        context.services.notifier.error(e.toUiText())
    } finally {
        loading.value = false
    }
}
