/*
 * Shows a beta-gated entry button, a searchable CurseForge map catalogue, a simpler panel list and
 * the dialogs used to install a map into an instance. MapsScreen turns a debounced query, a
 * category and an optional version filter into paged searchWorlds calls, adding each page to one
 * list that resets when any filter changes. Choosing a map opens InstallMapDialog, which loads the
 * map's files, picks one for the target instance and either installs it through AdventureMaps or
 * sends the user to the website. AdventureMapsPanel loads its list through AdventureMaps.load and
 * goes through a detail dialog before the same install dialog.
 */
package com.allavel.launcher.features.worlds.maps

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.foundation.layout.widthIn
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.instances.InstancesFile
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.components.accentButtonColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.lazy.items
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.FeatureContext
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.curseforge.CfCategory
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CfSort
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.SearchField
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.theme.focusRing
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Download
import androidx.compose.ui.text.style.TextOverflow
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.discover.ui.ProjectIcon
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.Formatters

private const val PAGE = 20

/**
 * Opens the adventure maps screen for this instance. Hidden while the beta is off.
 */
@Composable
fun AdventureMapsButton(
    context: FeatureContext,
    instanceId: String?,
    featureId: String,
) {
    // When the beta is off the composable returns before emitting anything, so no button takes up
    // space.
    if (!rememberBeta(BetaFeature.ADVENTURE_MAPS)) return
    // The click lambda is remembered with the three inputs as keys, so it is rebuilt only when one
    // of them changes and always pushes a destination built from current values.
    val open =
        remember(context, instanceId, featureId) {
            { context.navigator.push(AdventureMapsDestination(instanceId, featureId)) }
        }
    OutlinedButton(onClick = open) { Text(MapStrings.button()) }
}

/** Catalogue grid with search, category filter and the version toggle. */
@Composable
fun MapsScreen(
    context: FeatureContext,
    instanceId: String?,
) {
    val services = context.services
    val instancesState = services.instances.state.collectAsState()
    val instance =
        instancesState.value.instances
            .firstOrNull { it.id == instanceId }
    // typedQuery follows every keystroke; query gets the value only after the debounce below, and
    // only query drives the search.
    val typedQuery = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val category = remember { mutableStateOf<Int?>(null) }
    // Starts on only when the instance was found at first composition; remember has no key, so the
    // choice then survives recompositions.
    val onlyVersion = remember { mutableStateOf(instance != null) }
    val installFor = remember { mutableStateOf<CfMod?>(null) }
    val retry = remember { mutableIntStateOf(0) }

    // Search debounce: groups keystrokes before hitting the API.
    LaunchedEffect(typedQuery.value) {
        // Each keystroke changes the key and cancels the pending effect, so typing "sky" quickly
        // ends in one assignment 350 ms after the last key.
        delay(350)
        query.value = typedQuery.value
    }

    // Categories from the Worlds section, filtered to the chip slugs.
    val categories =
        produceState(initialValue = emptyList<CfCategory>()) {
            // Any failure gives an empty list, so only the "all" chip and the version chip remain;
            // the rest are sorted by slug for a stable order.
            value =
                runCatching { services.curseforgeApi.worldCategories() }
                    .getOrDefault(emptyList())
                    .filter { it.slug in MapRules.CHIP_SLUGS }
                    .sortedBy { it.slug }
        }

    // Null when there is no instance or the toggle is off, and a null gameVersion leaves the
    // search unfiltered by version.
    val gameVersionFilter = instance?.minecraftVersion?.takeIf { onlyVersion.value }

    // Pagination: any change in filters resets and accumulates results below.
    val page = remember(query.value, category.value, gameVersionFilter) { mutableIntStateOf(1) }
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
            // Clearing the value first shows the loading row, and drops an earlier failure, while
            // the new request is in flight.
            value = null
            value =
                try {
                    // The offset is counted from a one-based page of 20 results: page 1 asks from
                    // index 0 and page 3 from index 40.
                    val results =
                        services.curseforgeApi.searchWorlds(
                            text = query.value,
                            gameVersion = gameVersionFilter,
                            categoryId = category.value,
                            sort = CfSort.POPULARITY,
                            index = (page.intValue - 1) * 20,
                        )
                    // Only maps whose id is not already listed are added, because the LazyColumn
                    // keys rows by id and those keys must be unique.
                    accumulated.addAll(results.data.filter { mod -> accumulated.none { it.id == mod.id } })
                    // The page data and the server's total count are kept; the total later decides
                    // whether "load more" is shown.
                    Result.success(MapPage(results.data, results.pagination.totalCount))
                } catch (e: CancellationException) {
                    // Rethrown so a producer restarted by a key change is cancelled instead of
                    // being recorded as a failed search.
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
            MapFilterChips(instance, category, categories, onlyVersion)
        }

        val scroll = rememberLazyListState()
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val cur = result.value
            // With nothing accumulated, a null result means the first page is still loading.
            if (accumulated.isEmpty() && cur == null) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
                }
            } else if (accumulated.isEmpty() && cur?.isFailure == true) {
                // The non-null assertion holds because this branch is taken only when the result
                // is a failure; retry bumps a producer key to search again.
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
                    // Once results exist, later loading or errors appear as a trailing row under
                    // the list instead of replacing it.
                    resultsList(accumulated, context, instance, installFor, cur, page, retry)
                }
                VerticalScrollbar(rememberScrollbarAdapter(scroll), modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
    }

    // The dialog is shown while a map is selected and clears the selection when dismissed.
    installFor.value?.let { mod ->
        InstallMapDialog(context, mod, instance) { installFor.value = null }
    }
}

@Composable
internal fun MapCard(context: FeatureContext, mod: CfMod, instance: Instance?, onInstall: () -> Unit) {
    // Game versions from the latest file indexes that the MC_VERSION pattern accepts, with
    // duplicates removed in first-seen order.
    val versions = mod.latestFilesIndexes.map { it.gameVersion }.filter { CfFile.MC_VERSION.matches(it) }.distinct()
    Card(
        onClick = onInstall,
        modifier = Modifier.fillMaxWidth().focusRing(MaterialTheme.shapes.large),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        mapCardContent(mod, onInstall, versions)
    }
}

@Composable
private fun InstallMapDialog(context: FeatureContext, mod: CfMod, preferred: Instance?, onDismiss: () -> Unit) {
    val services = context.services
    val maps = AdventureMaps.of(services)
    val all = services.instances.state.collectAsState()
    // Start with the preferred instance, otherwise the most recently played one.
    val target = remember { mutableStateOf(preferred?.id ?: all.value.instances.maxByOrNull { it.lastPlayedAt ?: it.createdAt }?.id) }
    // Null when no target was found or the chosen id is no longer in the instance list.
    val instance = all.value.instances.firstOrNull { it.id == target.value }
    // The file list is fetched once per map id, and a failure is kept as a Result for the text
    // area to show.
    val files = produceState<Result<List<CfFile>>?>(null, mod.id) { value = runCatching { maps.files(mod) } }
    // Files that are unavailable or are server packs are never offered for install.
    val installable = files.value?.getOrNull().orEmpty().filter { it.isAvailable && !it.isServerPack }
    val chosen = remember { mutableStateOf<CfFile?>(null) }
    // Runs again whenever the installable list or the target's version changes, replacing any file
    // picked by hand with MapRules.pick's choice.
    LaunchedEffect(installable, instance?.minecraftVersion) { chosen.value = MapRules.pick(installable, instance?.minecraftVersion) }
    val file = chosen.value
    // && binds tighter than ||, so the map is website-only when its distribution is disabled or
    // when a chosen file has no download URL.
    val websiteOnly = mod.distributionDisabled || file != null && file.downloadUrl == null
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { InstallMapConfirmButton(websiteOnly, mod, onDismiss, file, instance, services, maps) },
        dismissButton = { InstallMapDismissButton(onDismiss) },
        title = { InstallMapTitle(mod) },
        text = { InstallMapText(installable, file, instance, websiteOnly, all, target, files, chosen) },
    )
}

/**
 * Filter chips of the maps screen: "all" clears the category, a category chip toggles that
 * category, and with an instance a chip limits results to its Minecraft version.
 */
@Composable
private fun FlowRowScope.MapFilterChips(
    instance: Instance?,
    category: MutableState<Int?>,
    categories: State<List<CfCategory>>,
    onlyVersion: MutableState<Boolean>,
) {
    // Selected whenever no category is set.
    FilterChip(
        selected = category.value == null,
        onClick = { category.value = null },
        label = { Text(MapStrings.all()) },
    )
    categories.value.forEach { c ->
        FilterChip(
            selected = category.value == c.id,
            onClick = { category.value = if (category.value == c.id) null else c.id },
            label = { Text(c.name) },
        )
    }
    // Without an instance there is no version to filter by, so the version chip is not shown.
    if (instance != null) {
        FilterChip(
            selected = onlyVersion.value,
            onClick = { onlyVersion.value = !onlyVersion.value },
            label = { Text(MapStrings.onlyFor(instance.minecraftVersion)) },
        )
    }
}

@Composable
internal fun ColumnScope.mapCardContent(
    mod: CfMod,
    onInstall: () -> Unit,
    versions: List<String>,
) {
    // Icon, a text column that takes the remaining width, then the install button.
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        ProjectIcon(mod.iconUrl, 56.dp, ProjectType.MOD)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                mod.name, style = MaterialTheme.typography.titleMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                mod.summary,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Null entries drop out, so for example a first category "Adventure", versions
            // ["1.20.1", "1.19.4", "1.18.2", "1.17.1"] and a download count give "Adventure · made
            // for 1.20.1, 1.19.4, 1.18.2 · count"; the fourth version is cut.
            val meta = listOfNotNull(
                mod.categories.firstOrNull()?.name,
                versions.take(3).joinToString(", ").takeIf { it.isNotEmpty() }
                    ?.let { MapStrings.madeFor(it) },
                Formatters.compactCount(mod.downloadCount),
            ).joinToString("  ·  ")
            Text(
                meta,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        AccentButton(MapStrings.install(), onInstall, icon = Icons.Outlined.Download)
    }
}

private fun RowScope.openMapWebsite(onDismiss: () -> Unit, mod: CfMod) {
    runCatching { DesktopIntegration.openUrl(CurseForgeCompat.websiteUrl(mod)) }
    onDismiss()
}

private fun RowScope.installMapInNewInstance(
    onDismiss: () -> Unit,
    services: AppServices,
    mod: CfMod,
    newVersion: String,
    maps: AdventureMaps,
    file: CfFile,
) {
    runCatching {
        val created = services.instances.create(
            NewInstance(mod.name.take(48), newVersion),
        )
        maps.install(created.id, mod, file)
    }.onFailure { services.notifier.error(it.toUiText()) }
    onDismiss()
}

@Composable
private fun RowScope.createForVersionLabel(newVersion: String) {
    Text(MapStrings.createFor(newVersion))
}

/**
 * The result rows of [MapsScreen]: one [MapCard] per map, then the state of the next page (in
 * flight, failed with a retry, or a "load more" button while more maps remain).
 */
private fun LazyListScope.resultsList(
    accumulated: List<CfMod>,
    context: FeatureContext,
    instance: Instance?,
    installFor: MutableState<CfMod?>,
    cur: Result<MapPage>?,
    page: MutableIntState,
    retry: MutableIntState,
) {
    val content = MapsItemContent(accumulated, context, instance, installFor)
    // Rows are keyed by map id, which the dedupe in MapsScreen keeps unique.
    items(accumulated.size, key = { accumulated[it].id }) { index -> content(this, index) }
    when {
        // A null result means the next page is in flight, so a spinner sits below the maps already
        // shown.
        cur == null -> item("loading") {
            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
        }
        cur.isFailure -> item("error") {
            // The failure is shown under the loaded maps, and retry repeats the same page request.
            ErrorBanner(cur.exceptionOrNull()!!.toUiText().text()) { retry.intValue++ }
        }
        // More remain while fewer maps are listed than the total; with 20 of 57 shown, the button
        // raises the page to 2, which requests from index 20.
        accumulated.size < (cur.getOrNull()?.total ?: 0L) -> item("more") {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                TextButton(onClick = { page.intValue++ }) { Text(MapStrings.loadMore()) }
            }
        }
    }
}

/** Install: opens the website for website-only maps, else installs [file] into [instance]. */
@Composable
private fun InstallMapConfirmButton(
    websiteOnly: Boolean,
    mod: CfMod,
    onDismiss: () -> Unit,
    file: CfFile?,
    instance: Instance?,
    services: AppServices,
    maps: AdventureMaps,
) {
    // Website-only maps get a button that opens the map's website link, disabled when the map has
    // none.
    if (websiteOnly) {
        Button(
            onClick = { mod.links.websiteUrl?.let(DesktopIntegration::openUrl); onDismiss() },
            enabled = mod.links.websiteUrl != null,
        ) { Text(MapStrings.openWebsite()) }
    } else {
        // The install guard repeats the enabled check, and the dialog closes after the install
        // call in either case.
        Button(
            onClick = {
                if (file != null && instance != null) maps.install(instance.id, mod, file)
                onDismiss()
            },
            enabled = file != null && instance != null,
            colors = accentButtonColors(),
        ) { Text(MapStrings.install()) }
    }
}

@Composable
private fun InstallMapDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
}

@Composable
private fun InstallMapTitle(mod: CfMod) {
    Text(mod.name)
}

/** The target instance, the file and how well the file fits the instance's version. */
@Composable
private fun InstallMapText(
    installable: List<CfFile>,
    file: CfFile?,
    instance: Instance?,
    websiteOnly: Boolean,
    all: State<InstancesFile>,
    target: MutableState<String?>,
    files: State<Result<List<CfFile>>?>,
    chosen: MutableState<CfFile?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.widthIn(min = 320.dp, max = 520.dp)) {
        // Website-only maps show just the notice; file and instance choices would have no use.
        if (websiteOnly) {
            Text(MapStrings.websiteOnly(), style = MaterialTheme.typography.bodyMedium)
            return@Column
        }
        val loaded = files.value
        // File loading status is shown above the instance choice, which stays usable while files
        // load or after they fail.
        when {
            loaded == null -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            loaded.isFailure -> ErrorBanner(loaded.exceptionOrNull()!!.toUiText().text())
            installable.isEmpty() -> Text(MapStrings.noFiles(), style = MaterialTheme.typography.bodyMedium)
        }
        // With no instances there is nothing to install into, so the rest of the dialog is
        // skipped.
        if (all.value.instances.isEmpty()) {
            Text(MapStrings.noInstances(), style = MaterialTheme.typography.bodyMedium)
            return@Column
        }
        Text(MapStrings.installTo(), style = MaterialTheme.typography.titleSmall)
        // Selecting a row changes the target, which in turn changes the picked file through the
        // effect in InstallMapDialog.
        all.value.instances.forEach { i ->
            RadioRow(selected = i.id == target.value, label = "${i.name} (${i.minecraftVersion})", onClick = { target.value = i.id })
        }
        // A file chooser is shown only when there is more than one file to pick from.
        if (installable.size > 1) {
            Text(MapStrings.file(), style = MaterialTheme.typography.titleSmall)
            installable.forEach { f ->
                RadioRow(selected = f == file, label = f.displayName.ifBlank { f.fileName }, onClick = { chosen.value = f })
            }
        }
        if (file != null && instance != null) {
            // The newest version the file was made for, or null when none is known.
            val made = MapRules.newestVersion(file)
            val note = when (MapRules.fit(file, instance.minecraftVersion)) {
                MapFit.EXACT -> MapStrings.exact()
                // A close fit names both versions, with "?" when the file's version is unknown.
                MapFit.CLOSE -> MapStrings.close(made ?: "?", instance.minecraftVersion)
                // For other fits the note appears only when the file's newest version is known.
                MapFit.OTHER -> made?.let { MapStrings.madeFor(it) }
            }
            note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/**
 * The adventure maps view. The list is loaded only while [open] is true. CurseForge is reached
 * through the launcher's own API ([AppServices.curseforgeApi]), so no key is needed here.
 */
@Composable
fun AdventureMapsPanel(
    context: FeatureContext,
    instances: List<Instance>,
    open: Boolean,
    maps: AdventureMaps = remember { AdventureMaps.of(context.services) },
) {
    // The producer restarts whenever open changes and assigns nothing while closed. Exceptions
    // from maps.load() are caught into the Result, so they reach the failure branch instead of
    // crashing composition.
    val result by produceState<Result<List<CfMod>>?>(null, open) {
        if (open) value = runCatching { maps.load() }
    }
    var openMod by remember { mutableStateOf<CfMod?>(null) }
    var installMod by remember { mutableStateOf<CfMod?>(null) }

    when {
        // result is a delegated property, so Kotlin cannot smart-cast it; the branches below use
        // non-null assertions after this null check.
        result == null -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        // Only reached with a non-null result, so the assertions hold.
        result!!.isFailure -> ErrorBanner(result!!.exceptionOrNull()!!.toUiText().text())

        // A successful but empty list shows a plain message instead of an empty column.
        result!!.getOrThrow().isEmpty() -> Text(
            MapStrings.noResults(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        else -> LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Rows are keyed by map id, so the list holds stable keys across reloads.
            items(result!!.getOrThrow(), key = { it.id }) { mod ->
                SearchResultRow(
                    mod = mod,
                    onOpen = { openMod = mod },
                    onInstall = { installMod = mod },
                )
            }
        }
    }

    // Installing from the details closes them in the same click and opens the install dialog for
    // that map.
    if (openMod != null) {
        ProjectDetailDialog(
            mod = openMod!!,
            onDismiss = { openMod = null },
            onInstall = {
                openMod = null; installMod = it
            },
        )
    }

    if (installMod != null) {
        // The first given instance is passed as the preferred target; with an empty list the
        // dialog falls back to the most recently played instance.
        InstallMapDialog(context, installMod!!, instances.firstOrNull()) { installMod = null }
    }
}

/** One map of [AdventureMapsPanel]: the card opens its details, the button installs it. */
@Composable
private fun SearchResultRow(mod: CfMod, onOpen: () -> Unit, onInstall: () -> Unit) {
    // The same version list as MapCard builds, for the shared card content.
    val versions = mod.latestFilesIndexes.map { it.gameVersion }.filter { CfFile.MC_VERSION.matches(it) }.distinct()
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().focusRing(MaterialTheme.shapes.large),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        mapCardContent(mod, onInstall, versions)
    }
}

/** A map's summary with Install and, where the author allows it, the CurseForge page. */
@Composable
private fun ProjectDetailDialog(mod: CfMod, onDismiss: () -> Unit, onInstall: (CfMod) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(mod.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.widthIn(min = 320.dp, max = 520.dp)) {
                Text(mod.summary, style = MaterialTheme.typography.bodyMedium)
                Text(
                    listOfNotNull(mod.categories.firstOrNull()?.name, Formatters.compactCount(mod.downloadCount)).joinToString("  ·  "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Maps whose distribution is disabled are marked as website-only in the summary.
                if (mod.distributionDisabled) Text(MapStrings.websiteOnly(), style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            if (mod.distributionDisabled) {
                // A failure to open the browser is swallowed, and the dialog closes either way.
                Button(onClick = { runCatching { DesktopIntegration.openUrl(CurseForgeCompat.websiteUrl(mod)) }; onDismiss() }) { Text(MapStrings.openWebsite()) }
            } else {
                // Install hands the map back to the caller, which opens the install dialog.
                Button(onClick = { onInstall(mod) }, colors = accentButtonColors()) { Text(MapStrings.install()) }
            }
        },
        dismissButton = { InstallMapDismissButton(onDismiss) },
    )
}
