package com.allavel.launcher.features.worlds.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.features.worlds.AdventureMapsService
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.shell.FeatureContext

@Composable
fun MapsScreen(context: FeatureContext, instanceId: String) {
    // If no instance has this id, nothing is rendered at all.
    val instance = remember(instanceId) { context.instances.find(instanceId) } ?: return
    val repo = context.repos
    BackPressCapture("maps:$instanceId") { AdventureMapsService.goBack() }
    // Keyed by instanceId, so switching instance starts again from an empty list at page 1.
    val all = remember(instanceId) { mutableStateListOf<CfMod>() }
    var pages by remember(instanceId) { mutableIntStateOf(1) }
    var retry by remember(instanceId) { mutableIntStateOf(0) }
    val result = produceState<Result<MapPage>?>(initialValue = null, instanceId, pages, retry, repo) {
        // Clearing to null first makes each new page or retry show as loading instead of leaving
        // the previous result visible. The fetch restarts whenever the page number, retry count,
        // instance or repo changes.
        value = null; value = repo.adventureMaps.searchMaps(pages)
    }.value
    // Accumulate when the next page lands.
    LaunchedEffect(result) {
        result?.onSuccess { page ->
            val existing = all.map { it.id }.toSet()
            // Ids already in the list are skipped, so overlapping pages add no duplicates. The
            // LazyColumn below keys items by id, and duplicate keys would throw.
            page.mods.filterNot { it.id in existing }.forEach { all += it }
        }
    }
    var installFor by remember(instanceId) { mutableStateOf<CfMod?>(null) }

    Column(modifier = Modifier.fillMaxSize()
        .padding(horizontal = 32.dp, vertical = 28.dp)
    ) {
        CozyTabHeader(
            search = null,
            live = null,
            title = text(PixelStrings.mapsTitle(instance.name)),
            subtitle = text(PixelStrings.mapsSub),
            onBack = { com.allavel.launcher.features.worlds.AdventureMapsService.goBack() },
        )
        Spacer(Modifier.height(22.dp))
        // Full-screen states apply only while nothing has been accumulated. Once items exist,
        // loading and errors move to the footer.
        if (all.isEmpty() && result == null) {
            FullSizeBox { CircularProgressIndicator() }
        } else if (result?.isFailure == true && all.isEmpty()) {
            // Retry refetches the same page, because the page number is unchanged.
            ErrorBanner(text(result.exceptionOrNull()!!.toUiText()),
                onAction = { retry++ })
        } else if (all.isEmpty()) {
            FullSizeBox {
                Text(
                    text(I18n.TextRes("maps.empty")),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.steelLight
                )
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                items(all, key = { it.id }) { mod ->
                    MapsItem(mod, context, instance, onInstall = { installFor = mod })
                }
                item(key = "more") {
                    // The total comes only from the latest result, so it is 0 while a page is
                    // loading or has failed.
                    val total = result?.getOrNull()?.total ?: 0L
                    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                        when {
                            result == null -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                            result.isFailure -> ErrorBanner(
                                text(result.exceptionOrNull()!!.toUiText()),
                                onAction = { retry++ },
                            )
                            else -> if (all.size < total && all.size < 9980)
                                OutlinedButton(onClick = { pages++ }) { MoreLabel() }
                        }
                    }
                }
            }
        }
    }

}
