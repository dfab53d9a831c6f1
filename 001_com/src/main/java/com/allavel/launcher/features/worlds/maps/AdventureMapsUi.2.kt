package com.allavel.launcher.features.worlds.maps

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.curseforge.CfCategory
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CfSort
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.SearchField
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Catalogue grid with search, category filter and the version toggle. */
@Composable
fun MapsScreen(
    context: FeatureContext,
    instanceId: String,
) {
    val services = context.services
    val instancesState = services.instances.state.collectAsState()
    val instance =
        instancesState.value.instances
            .firstOrNull { it.id == instanceId }
    val typedQuery = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val category = remember { mutableStateOf<Int?>(null) }
    // Defaults to on only if the instance was found at first composition. It is not recomputed
    // later.
    val onlyVersion = remember { mutableStateOf(instance != null) }
    val installFor = remember { mutableStateOf<CfMod?>(null) }
    // Only a key for the search; each increment forces a new request with the same filters.
    val retry = remember { mutableIntStateOf(0) }

    // Search debounce: groups keystrokes before hitting the API.
    LaunchedEffect(typedQuery.value) {
        // Each keystroke restarts this effect and cancels the pending delay, so only text left
        // unchanged for 350 ms is searched.
        delay(350)
        query.value = typedQuery.value
    }

    // Categories from the Worlds section, filtered to the chip slugs.
    val categories =
        produceState(initialValue = emptyList<CfCategory>()) {
            // If loading fails the chip list stays empty and no error is shown.
            value =
                runCatching { services.curseforgeApi.worldCategories() }
                    .getOrDefault(emptyList())
                    .filter { it.slug in MapRules.CHIP_SLUGS }
                    .sortedBy { it.slug }
        }

    // Null when there is no instance or the toggle is off, which means no version filter.
    val gameVersionFilter = instance?.minecraftVersion?.takeIf { onlyVersion.value }

    // Pagination: any change in filters resets and accumulates results below.
    val page = remember(query.value, category.value, gameVersionFilter) { mutableIntStateOf(1) }
    // Shares its keys with page and the results producer, so any filter change starts again at
    // page 1 with an empty list.
    val accumulated = remember(query.value, category.value, gameVersionFilter) { mutableStateListOf<CfMod>() }
    val result =
        produceState<Result<MapPage>?>(
            initialValue = null,
            // Retry triggers it again by changing the key.
            query.value,
            category.value,
            gameVersionFilter,
            page.intValue,
            retry.intValue,
        ) {
            // Clearing first lets the screen tell a request in flight from a finished one. The
            // spinner shows only while the list is still empty.
            value = null
            value =
                try {
                    val results =
                        services.curseforgeApi.searchWorlds(
                            query = query.value,
                            gameVersion = gameVersionFilter,
                            categoryId = category.value,
                            sort = CfSort.POPULARITY,
                            page = (page.intValue - 1) * 20,
                        )
                    // Results are appended only if their id is not already listed, so an item
                    // returned on two pages appears once.
                    accumulated.addAll(results.data.filter { mod -> accumulated.none { it.id == mod.id } })
                    Result.success(MapPage(results.data, results.pagination.totalCount))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
        }

    val compact = context.windowSize.isCompact()
    Column(
        Modifier.fillMaxSize().padding(horizontal = if (compact) 16.dp else 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ScreenHeader(
            MapStrings.title(),
            subtitle = instance?.name ?: MapStrings.subtitle(),
            navigator = context.navigator,
        )
        SearchField(typedQuery.value, { typedQuery.value = it }, MapStrings.search(), Modifier.fillMaxWidth())
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            categoryChips(instance, category, categories, onlyVersion)
        }

        val scroll = rememberLazyListState()
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val cur = result.value
            if (accumulated.isEmpty() && cur == null) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
                }
            } else if (accumulated.isEmpty() && cur?.isFailure == true) {
                // The failure check above guarantees an exception here. Bumping retry re-runs the
                // search.
                ErrorBanner(cur.exceptionOrNull()!!.toUiText().text()) { retry.intValue++ }
            } else if (accumulated.isEmpty()) {
                EmptyState(Icons.Outlined.SearchOff, MapStrings.noResults(), "")
            } else {
                LazyColumn(
                    state = scroll,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(end = 12.dp, bottom = 24.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    resultsList(accumulated, context, instance, installFor, cur, page, retry)
                }
                VerticalScrollbar(rememberScrollbarAdapter(scroll), modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
    }

    installFor.value?.let { mod ->
        InstallMapDialog(context, mod, instance) { installFor.value = null }
    }
}
