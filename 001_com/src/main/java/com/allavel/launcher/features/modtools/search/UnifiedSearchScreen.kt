/*
 * Shows one search list merged from Modrinth and CurseForge and lets the user open or install its
 * results. The screen gets its model from the mod tools by key and reads the merged items from it.
 * It also reads the target instance's installed-content snapshot to mark cards as installed, and
 * sends scroll position through NearEndFlow into LoadMoreCollector to ask for more pages. Each
 * row's content comes from UnifiedItemContent. The card and the open action read the model's
 * current query when they are drawn or clicked.
 */
package com.allavel.launcher.features.modtools.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstalledIndex
import com.allavel.launcher.content.InstalledState
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.curseforge.ui.CfProjectDestination
import com.allavel.launcher.features.curseforge.ui.SourceSwitch
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.discover.ui.Pill
import com.allavel.launcher.features.discover.ui.ProjectDestination
import com.allavel.launcher.features.discover.ui.ProjectIcon
import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.features.modtools.ModToolsStrings
import com.allavel.launcher.features.modtools.modTools
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.SearchField
import com.allavel.launcher.ui.components.pageWidth
import com.allavel.launcher.ui.shell.FeatureContext

/** Empty composable content. */
val lambda: @Composable () -> Unit = {}

/**
 * The source switch with an "All sources" option: [selected] null means all sources are searched
 * at once.
 */
@Composable
fun AllSourcesSwitch(
    selected: ContentProvider?,
    onSelect: (ContentProvider) -> Unit,
    onAllSources: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Clicking calls onAllSources rather than onSelect, because no ContentProvider value
        // stands for both sources.
        FilterChip(
            selected = selected == null,
            onClick = onAllSources,
            label = { Text(ModToolsStrings.allSources()) },
        )
        // SourceSwitch needs a concrete provider, so a null selection passes MODRINTH to it while
        // the "All sources" chip shows as selected.
        SourceSwitch(selected = selected ?: ContentProvider.MODRINTH, onSelect = onSelect)
    }
}

/**
 * Modrinth and CurseForge searched together: one list merged from both sources, installable into
 * [target]. The model is kept per [key] in the mod tools.
 */
@Composable
fun UnifiedSearchScreen(
    context: FeatureContext,
    key: String,
    seedClass: ProjectType,
    target: Instance?,
    title: String,
    instanceName: String?,
    returnTo: String,
    sourceSwitch: @Composable () -> Unit,
) {
    val services = context.services
    // remember(key) keeps one model reference across recompositions until key changes; the lambda
    // gives unifiedModel a starting query built from seedClass and target.
    val model = remember(key) {
        services.modTools.unifiedModel(key) { UnifiedQuery(type = seedClass, target = target) }
    }
    // Runs again only when a different model instance arrives, not on each recomposition.
    LaunchedEffect(model) { model.ensureLoaded() }
    // Also keyed on target?.id, so choosing another instance, or none, sends the new target to the
    // model even when the model is reused; a new Instance object with the same id does not
    // relaunch it.
    LaunchedEffect(model, target?.id) { model.setTarget(target) }
    val merged = model.merged()
    val snapshots by services.content.snapshots.collectAsState()
    // Null when there is no target or no snapshot exists yet for that instance id; every card then
    // gets a null installed state.
    val snapshot = target?.let { snapshots[it.id] }
    // The index is rebuilt only when the snapshot object changes, not on every recomposition.
    val index = remember(snapshot) { snapshot?.let { InstalledIndex(it.files) } }
    // Tries the Modrinth side first and falls back to CurseForge, through the elvis, when the hit
    // has no Modrinth part or the index finds nothing for it. A merged hit installed from
    // CurseForge is therefore still found. The CurseForge numeric id is passed as a string.
    val stateOf: (UnifiedHit) -> InstalledState? = remember(index) {
        { hit ->
            index?.let { idx ->
                hit.modrinth?.let { idx.of(ContentProvider.MODRINTH, it.projectId, it.slug, it.title) }
                    ?: hit.curseforge?.let { idx.of(ContentProvider.CURSEFORGE, it.id.toString(), it.slug, it.name) }
            }
        }
    }
    // With no target the callback does nothing; otherwise it opens the instance page on its
    // "content" section.
    val openContent: () -> Unit = remember(target) {
        { target?.let { context.navigator.push(InstanceDestination(it.id, "content")) } }
    }
    // Near the end of the list the next page loads.
    LaunchedEffect(model) {
        // Emits (last visible index, total count) on each layout change; an empty list gives (0,
        // 0). Collection lasts as long as the model stays the same.
        NearEndFlow(
            snapshotFlow {
                val info = model.listState.layoutInfo
                (info.visibleItemsInfo.lastOrNull()?.index ?: 0) to info.totalItemsCount
            },
        ).collect(LoadMoreCollector(model))
    }
    // Compact windows get 16dp side padding, larger ones 28dp.
    val pad = if (context.windowSize.isCompact) 16.dp else 28.dp
    Column(
        Modifier.fillMaxSize().padding(start = pad, top = 20.dp, end = pad).pageWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ScreenHeader(title, subtitle = instanceName, navigator = context.navigator) { sourceSwitch() }
        SearchField(
            text = model.text,
            onTextChange = model::onTextChange,
            placeholder = ModToolsStrings.unifiedHint(),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per UnifiedSort entry; selection is read from model.query.sort, so the
            // chips follow the model rather than local UI state.
            UnifiedSort.entries.forEach { sort ->
                FilterChip(
                    selected = model.query.sort == sort,
                    onClick = { model.setSort(sort) },
                    label = {
                        Text(
                            when (sort) {
                                UnifiedSort.RELEVANCE -> DiscoverStrings.sortRelevance()
                                UnifiedSort.DOWNLOADS -> DiscoverStrings.sortDownloads()
                                UnifiedSort.UPDATED -> DiscoverStrings.sortUpdated()
                            },
                        )
                    },
                )
            }
        }
        // A failing source is named with its error; the other still shows its results.
        model.feeds.forEach { (source, feed) ->
            feed.error?.let { e ->
                ErrorBanner(
                    message = ModToolsStrings.sourceFailed(
                        if (source == UnifiedSource.MODRINTH) CurseForgeStrings.modrinth() else CurseForgeStrings.curseforge(),
                        e.text(),
                    ),
                    onRetry = { model.retry(source) },
                )
            }
        }
        // Shown only after a first load has finished and while nothing is loading, so an empty
        // list during the first fetch does not show "no results".
        if (model.loadedOnce && merged.items.isEmpty() && !model.loading) {
            Text(DiscoverStrings.noResultsTitle(), style = MaterialTheme.typography.bodyLarge)
        }
        val item = UnifiedItemContent(merged.items, context, model, stateOf, openContent, target, returnTo)
        LazyColumn(
            Modifier.fillMaxSize(),
            state = model.listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are keyed by each hit's key, which lets the list keep scroll position and row
            // state when pages are appended; Compose requires these keys to be unique within the
            // list.
            items(merged.items.size, key = { merged.items[it].key }) { position -> item(this, position) }
        }
    }
}

/** A merged result card: icon, title, author, summary, downloads and the sources it comes from. */
@Composable
internal fun UnifiedCard(
    context: FeatureContext,
    hit: UnifiedHit,
    type: ProjectType,
    installed: InstalledState?,
    openContent: () -> Unit,
    instanceName: String?,
    onOpen: () -> Unit,
) {
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is 40dp in compact windows and 56dp otherwise.
            ProjectIcon(hit.iconUrl, if (context.windowSize.isCompact) 40.dp else 56.dp, type)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(hit.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The author line is left out when the author is null or blank.
                hit.author?.takeIf { it.isNotBlank() }?.let {
                    Text(DiscoverStrings.by(it), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(hit.description, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Downloads are shown as the raw number's toString, with no grouping or
                    // abbreviation.
                    Pill(DiscoverStrings.downloads(hit.downloads.toString()))
                    // More than one source shows the "both" label; otherwise Modrinth is named if
                    // present, and every other case, including empty sources, is labelled
                    // CurseForge.
                    Pill(
                        when {
                            hit.sources.size > 1 -> ModToolsStrings.bothSources()
                            UnifiedSource.MODRINTH in hit.sources -> CurseForgeStrings.modrinth()
                            else -> CurseForgeStrings.curseforge()
                        },
                    )
                    if (installed != null) Pill(DiscoverStrings.installedBadge())
                }
            }
            // The instance-content button needs both an installed state and an instance name;
            // otherwise the button opens the project, the same action as tapping the card.
            if (installed != null && instanceName != null) {
                TextButton(onClick = openContent) { Text(DiscoverStrings.contentOf(instanceName), maxLines = 1) }
            } else {
                TextButton(onClick = onOpen) { Text(DiscoverStrings.viewProject()) }
            }
        }
    }
}

/** Opens a merged result's project page: the Modrinth page when it has one, else CurseForge's. */
internal class UnifiedOpenAction(
    private val context: FeatureContext,
    private val hit: UnifiedHit,
    private val model: UnifiedSearchModel,
    private val featureId: String,
) : () -> Unit {
    /**
     * Type and target are read from the model at click time, so a sort or target change made after
     * the card was built is respected.
     */
    override fun invoke() {
        val type = model.query.type
        val target = model.query.target?.id
        val modrinth = hit.modrinth
        if (modrinth != null) {
            // A merged hit with both sides always opens the Modrinth page.
            context.navigator.push(ProjectDestination(modrinth.projectId, type, target, featureId))
        } else {
            // Reaching this branch requires the hit to have a CurseForge part; a hit with neither
            // side would throw here.
            context.navigator.push(CfProjectDestination(hit.curseforge!!.id, type, target, featureId))
        }
    }
}
