package com.allavel.launcher.features.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.features.collections.CollectionsButton
import com.allavel.launcher.features.discover.modrinth.SearchQuery
import com.allavel.launcher.features.shortcuts.RefreshOnF5
import com.allavel.launcher.features.trending.TrendingRow
import com.allavel.launcher.features.worlds.maps.AdventureMapsButton
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Dp
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.core.curseforge.CfClass
import com.allavel.launcher.core.curseforge.CfSearchQuery
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.SearchHit
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.curseforge.curseforge
import com.allavel.launcher.features.curseforge.ui.CfSearchScreen
import com.allavel.launcher.features.curseforge.ui.SourceSwitch
import com.allavel.launcher.features.discover.ui.InstallDialog
import com.allavel.launcher.features.discover.ui.InstanceTargetButton
import com.allavel.launcher.features.discover.ui.ProjectDestination
import com.allavel.launcher.features.discover.ui.CollapsibleFilters
import com.allavel.launcher.features.discover.ui.FilterPanel
import com.allavel.launcher.features.discover.ui.ResultsBar
import com.allavel.launcher.features.discover.ui.ResultsList
import com.allavel.launcher.features.discover.ui.TypeTabs
import com.allavel.launcher.features.modtools.modTools
import com.allavel.launcher.features.modtools.search.AllSourcesSwitch
import com.allavel.launcher.features.modtools.search.UnifiedSearchScreen
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.CollapsingHeader
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.SearchField
import com.allavel.launcher.ui.components.collapsingHeaderWheel
import com.allavel.launcher.ui.components.headerCollapses
import com.allavel.launcher.ui.components.pageWidth
import com.allavel.launcher.ui.components.rememberSearchHeaderState
import com.allavel.launcher.ui.components.searchNoMatches
import com.allavel.launcher.ui.shell.WindowSizeClass

/**
 * The Discover section: searches mods, modpacks, resource packs, shaders and data packs,
 * with a Trending row above the results.
 */
object DiscoverFeature : Feature {
    /**
     * Also the key for this tab's cached search model, quick search and the adventure maps button,
     * so changing it starts a fresh model.
     */
    override val id = "discover"
    override val order = 20
    override val title = DiscoverStrings.title
    override val icon: ImageVector = Icons.Outlined.Explore
    override val selectedIcon: ImageVector = Icons.Filled.Explore

    /**
     * The initial query uses MOD, which must stay in this list.
     */
    val types = listOf(
        ProjectType.MOD, ProjectType.MODPACK, ProjectType.RESOURCE_PACK,
        ProjectType.SHADER, ProjectType.DATA_PACK,
    )

    @Composable
    override fun Content(context: FeatureContext) {
        // One search model per tab, kept across visits.
        val model = remember { context.services.discover.searchModel(id) { SearchQuery(type = ProjectType.MOD) } }
        // The switch from SourcedSearch is drawn inside the button row, beside the collections and
        // adventure map buttons.
        SourcedSearch(context, key = id, model = model, types = types) { switch ->
            // F5 re-runs the current query.
            RefreshOnF5(context) { model.update { it } }
            // The Trending row reads model.query.type, so it follows whichever type the search
            // currently has.
            SearchScreen(
                context = context, model = model, types = types,
                title = DiscoverStrings.title(), subtitle = DiscoverStrings.subtitle(),
                featureId = id, showTarget = true,
                headerExtra = {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CollectionsButton(context)
                        AdventureMapsButton(context, null, featureId = id)
                        switch()
                    }
                },
                // The Trending row for the current project type sits above the results.
                aboveResults = {
                    val trend = model.query.type
                    TrendingRow(context, trend, Modifier.padding(bottom = 10.dp))
                },
            )
        }
    }
}

// Wraps a search in a Modrinth/CurseForge source switch. The chosen source is kept per search key
// in the CurseForge services, and with the unified search beta on the switch can also select all
// sources at once.

@Composable
internal fun SourcedSearch(
    context: FeatureContext,
    key: String,
    model: SearchModel,
    types: List<ProjectType>,
    instance: Instance? = null,
    title: String = DiscoverStrings.title(),
    modrinth: @Composable (sourceSwitch: @Composable () -> Unit) -> Unit,
) {
    val cf = context.services.curseforge
    // The source last chosen for this search key; Modrinth when none was chosen yet.
    val source = cf.sources[key] ?: ContentProvider.MODRINTH
    // If no CurseForge class matches any of the given types, this list is empty and switching to
    // CurseForge throws at classes.first() below, so callers must pass at least one type that
    // CurseForge offers.
    val classes = CfClass.entries.filter { it.type in types }
    // Remembered without keys, so a different key passed to the same composition keeps the model
    // built for the first key.
    val cfModel = remember {
        cf.searchModel(key) {
            // A fresh CurseForge query starts on the class matching the current content type.
            CfSearchQuery(cls = CfClass.of(model.query.type) ?: CfClass.MODS)
        }
    }
    // Switching source carries the selected content type over to the other model.
    val select: (ContentProvider) -> Unit = remember(source, model, classes, instance, context, cf, key) {
        { next ->
            if (next != source) {
                if (next == ContentProvider.CURSEFORGE) {
                    // Fall back to the first offered class when the current type has no tab here.
                    val seeded = CfClass.of(model.query.type)?.takeIf { it in classes } ?: classes.first()
                    cfModel.setClass(seeded)
                    // Keep the CurseForge install target in line with this search's target.
                    val target = instance ?: context.services.instances.state.value.instances
                        .firstOrNull { it.id == model.targetInstanceId }
                    // The target is only reassigned when the ids differ, so an unchanged target is
                    // left alone.
                    if (cfModel.targetInstanceId != target?.id) cfModel.setTarget(target)
                } else {
                    // Going back to Modrinth adopts the type of the CurseForge class that was last
                    // selected.
                    model.setType(cfModel.query.cls.type)
                }
                // The source is stored last, after both models are seeded, and per key, so each
                // search remembers its own choice independently.
                cf.sources[key] = next
            }
        }
    }
    // With the unified search beta on, the switch also offers searching every source at once.
    val unifiedOn = rememberBeta(BetaFeature.UNIFIED_SEARCH)
    val modTools = context.services.modTools
    // Turning the beta off falls back to the stored source even when the all-sources flag is still
    // set for this key.
    val allSources = unifiedOn && modTools.allSources[key] == true
    val sourceSwitch: @Composable () -> Unit = {
        if (unifiedOn) {
            AllSourcesSwitch(
                selected = if (allSources) null else source,
                onSelect = remember(modTools, key, select) {
                    {
                        // Picking one source clears the all-sources flag first; otherwise the
                        // unified screen would keep hiding the chosen source.
                        modTools.allSources[key] = false
                        select(it)
                    }
                },
                onAllSources = remember(modTools, key) { { modTools.allSources[key] = true } },
            )
        } else {
            SourceSwitch(selected = source, onSelect = select)
        }
    }
    // All sources takes precedence over the stored single source.
    if (allSources) {
        // Search every source at once.
        val allTarget = instance
            ?: context.services.instances.state.collectAsState().value.instances
                .firstOrNull { it.id == model.targetInstanceId }
        UnifiedSearchScreen(
            context = context,
            key = key,
            seedClass = model.query.type,
            target = allTarget,
            title = title,
            instanceName = instance?.name,
            returnTo = if (instance != null) "library" else key,
            sourceSwitch = sourceSwitch,
        )
    } else if (source == ContentProvider.CURSEFORGE) {
        CfSearchScreen(
            context = context,
            model = cfModel,
            classes = classes,
            title = title,
            subtitle = instance?.name ?: CurseForgeStrings.subtitle(),
            // From an instance the way back leads to the library.
            returnTo = if (instance != null) "library" else key,
            showInstanceSelector = instance == null,
            onSwitchToModrinth = remember(select) { { select(ContentProvider.MODRINTH) } },
            sourceSwitch = sourceSwitch,
        )
    } else {
        modrinth(sourceSwitch)
    }
}

/**
 * The generic search screen, bound to a [SearchModel]. Shows one tab per type when [types] holds
 * more than one, and the instance target button when [showTarget] is set.
 */
@Composable
internal fun SearchScreen(
    context: FeatureContext,
    model: SearchModel,
    types: List<ProjectType>,
    title: String,
    subtitle: String?,
    featureId: String,
    showTarget: Boolean,
    showHeader: Boolean = true,
    headerExtra: (@Composable () -> Unit)? = null,
    aboveResults: (@Composable () -> Unit)? = null,
) {
    val compact = context.windowSize.isCompact
    // Medium windows are neither compact nor expanded, so they get the wide padding but still use
    // toggled filters.
    val expanded = context.windowSize == WindowSizeClass.EXPANDED
    // The filters column is permanent on expanded; on every other size it toggles.
    var filtersOpen by remember { mutableStateOf(false) }
    var installFor by remember { mutableStateOf<SearchHit?>(null) }
    // Whether the install dialog opens in reinstall mode.
    var reinstall by remember { mutableStateOf(false) }
    val instances by context.services.instances.state.collectAsState()
    val target = instances.instances.firstOrNull { it.id == model.targetInstanceId }

    // Reruns only when a different model is passed in.
    LaunchedEffect(model) { model.ensureLoaded() }

    // The type and target are read when a hit is opened, not when the lambda is remembered.
    val open: (SearchHit) -> Unit = remember(context, model, featureId) {
        { hit ->
            context.navigator.push(
                ProjectDestination(hit.projectId, model.query.type, model.targetInstanceId, featureId),
            )
        }
    }

    val padding = if (compact) 16.dp else 28.dp
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // A screen without a header never collapses.
        val collapses = showHeader && headerCollapses(expanded, maxHeight)
        val noMatches = searchNoMatches(model.results.isEmpty(), model.error != null, model.text)
        val collapsingHeader = rememberSearchHeaderState(
            collapses,
            noMatches,
            model.text,
            model.query.type,
            model.results.isEmpty(),
            model.error != null,
        )
        // Title and its tab strip travel together: in the page on the normal layout, in the
        // collapsing strip when the header collapses. Whether the extra header content fits beside
        // the header is read from the measured width.
        val titleBlock = @Composable {
            if (showHeader) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Compact windows always put the extra content below, whatever their width.
                val widescreen = !compact && maxWidth >= HEADER_EXTRA_BESIDE_MIN
                Column {
                    // On wide layouts the extra content sits beside the header actions; otherwise
                    // it goes below the header.
                    ScreenHeader(title, subtitle = subtitle, navigator = context.navigator) {
                        if (widescreen) headerExtra?.invoke()
                        if (showTarget) InstanceTargetButton(context, model, compact)
                    }
                    if (!widescreen) headerExtra?.let {
                        Spacer(Modifier.height(8.dp))
                        it()
                    }
                    Spacer(Modifier.height(12.dp))
                }
                }
            }
        }
        val searchBlock = @Composable {
            val updateText = remember(model) { { text: String -> model.onTextChange(text) } }
            SearchField(
                text = model.text,
                onTextChange = updateText,
                placeholder = if (types.size == 1) {
                    // typeTitle returns a function that is called here before lowercasing.
                    DiscoverStrings.searchTypeHint(DiscoverStrings.typeTitle(types.first())().lowercase())
                } else {
                    DiscoverStrings.searchHint()
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        val tabsBlock = @Composable {
            // A single type shows no tab strip; its name goes into the search placeholder instead.
            if (types.size > 1) {
                Spacer(Modifier.height(4.dp))
                val selectType = remember(model) { { type: ProjectType -> model.setType(type) } }
                TypeTabs(
                    types = types,
                    selected = model.query.type,
                    onSelect = selectType,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = padding, top = if (showHeader) 20.dp else 0.dp, end = padding)
                .nestedScroll(collapsingHeader.connection)
                .collapsingHeaderWheel(collapsingHeader)
                .pageWidth(),
        ) {
            // When collapsing, the tabs ride in the header above the search field; otherwise they
            // follow it.
            if (collapses) {
                CollapsingHeader(collapsingHeader) {
                    Column {
                        titleBlock()
                        tabsBlock()
                    }
                }
                searchBlock()
            } else {
                titleBlock()
                searchBlock()
                tabsBlock()
            }
            Spacer(Modifier.height(10.dp))

            Row(Modifier.fillMaxSize()) {
                // On expanded windows the filters sit in their own scrolling column beside the
                // results.
                if (expanded) {
                    Column(
                        Modifier
                            .width(260.dp).fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                            .padding(end = 20.dp, bottom = 24.dp),
                    ) {
                        FilterPanel(model)
                    }
                }
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // Caller content above the results only shows while the search field is empty.
                    if (aboveResults != null && model.text.isBlank()) aboveResults()
                    ResultsBar(
                        model = model,
                        filtersOpen = if (expanded) null else filtersOpen,
                        onToggleFilters = remember { { filtersOpen = !filtersOpen } },
                    )
                    Spacer(Modifier.height(6.dp))
                    // Non-expanded filters drop in under the results bar when toggled.
                    if (!expanded) CollapsibleFilters(model, filtersOpen)
                    // The mode is set together with the hit, so the dialog never opens with the
                    // previous mode.
                    val openInstall = remember { { hit: SearchHit -> reinstall = false; installFor = hit } }
                    val reinstallHit = remember { { hit: SearchHit -> reinstall = true; installFor = hit } }
                    ResultsList(
                        context = context,
                        model = model,
                        target = target,
                        onOpen = open,
                        onInstall = openInstall,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        onReinstall = reinstallHit,
                    )
                }
            }

        }
    }

    // The dialog is placed after the page so it is composed on top of it.
    installFor?.let { hit ->
        // A hit carries just enough to drive the install picker.
        val project = Project(
            id = hit.projectId, slug = hit.slug, type = hit.projectType, title = hit.title,
            description = hit.description, iconUrl = hit.iconUrl,
        )
        val type = model.query.type
        // Without a chosen target, preset the most recently played instance.
        val installTarget = model.targetInstanceId ?: instances.instances.maxByOrNull { it.lastPlayedAt ?: it.createdAt }?.id
        InstallDialog(
            context = context,
            project = project,
            type = type,
            knownVersions = null,
            fixedVersion = null,
            preferredInstanceId = installTarget,
            onDismiss = remember { { installFor = null } },
            reinstall = reinstall,
        )
    }
}

/**
 * A header area at least this wide keeps the extra content beside the actions; at 1199dp it moves
 * below the header.
 */
val HEADER_EXTRA_BESIDE_MIN: Dp = 1200.dp
