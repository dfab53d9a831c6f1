package com.allavel.launcher.features.discover

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.curseforge.CfClass
import com.allavel.launcher.core.curseforge.CfSearchQuery
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.SearchHit
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.curseforge.curseforge
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.curseforge.ui.CfSearchScreen
import com.allavel.launcher.features.curseforge.ui.SourceSwitch
import com.allavel.launcher.features.discover.ui.InstallDialog
import com.allavel.launcher.features.discover.ui.ProjectDestination
import com.allavel.launcher.features.discover.ui.CollapsibleFilters
import com.allavel.launcher.features.discover.ui.FilterPanel
import com.allavel.launcher.features.discover.ui.InstanceTargetButton
import com.allavel.launcher.features.discover.ui.ResultsBar
import com.allavel.launcher.features.discover.ui.ResultsList
import com.allavel.launcher.features.discover.ui.TypeTabs
import com.allavel.launcher.features.modtools.modTools
import com.allavel.launcher.features.modtools.search.AllSourcesSwitch
import com.allavel.launcher.features.modtools.search.UnifiedSearchScreen
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.CollapsingHeader
import com.allavel.launcher.ui.components.collapsingHeaderWheel
import com.allavel.launcher.ui.components.headerCollapses
import com.allavel.launcher.ui.components.rememberSearchHeaderState
import com.allavel.launcher.ui.components.searchNoMatches
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.SearchField
import com.allavel.launcher.ui.components.pageWidth
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.shell.WindowSizeClass

/** Minimum header width at which [SearchScreen] places headerExtra in the title row
 *  instead of beneath it. */
val HEADER_EXTRA_BESIDE_MIN = 1200.dp

/**
 * Hosts a search surface under the Modrinth ⇄ CurseForge source switch: the unified search
 * when the "All" option is on, the CurseForge browser ([CfSearchScreen]) when that source is
 * selected, and otherwise [modrinth], which receives the switch as its header content.
 */
@Composable
internal fun SourcedSearch(context: FeatureContext, key: String, model: SearchModel, types: List<ProjectType>,
                           instance: Instance? = null, title: String = DiscoverStrings.title(),
                           modrinth: @Composable (header: @Composable () -> Unit) -> Unit) {
    val cf = context.services.curseforge
    // A key with no stored choice starts on Modrinth.
    val source = cf.sources[key] ?: ContentProvider.MODRINTH
    val classes = CfClass.entries.filter { it.type in types }
    // Remembered without keys, so the initial class is read only once; later type changes reach
    // `cfModel` through `select`. Types with no CfClass start on MODS.
    val cfModel = remember { cf.searchModel(key) { CfSearchQuery(cls = CfClass.of(model.query.type) ?: CfClass.MODS) } }
    val select: (ContentProvider) -> Unit = { next ->
        if (next != source) {
            if (next == ContentProvider.CURSEFORGE) {
                // Carry the shared type over when this surface offers that class; otherwise
                // fall back to the first class it offers.
                val cc = CfClass.of(model.query.type)
                // The CurseForge switch needs at least one class here: if none of `types` maps to
                // a CfClass, `classes.first()` throws. The shared type is kept only when this
                // surface lists that class.
                cfModel.setClass(if (cc != null && cc in classes) cc else classes.first())
                // Re-target only when the instance actually differs.
                val target = instance ?: context.services.instances.state.value.instances.find { it.id == model.targetInstanceId }
                if (cfModel.targetInstanceId != target?.id) cfModel.setTarget(target)
            } else {
                // Going back to Modrinth copies the CurseForge class's type into the shared model,
                // so both engines show the same type.
                model.setType(cfModel.query.cls.type)
            }
            // The source is written last, after the models are aligned, so the next composition
            // reads the new source with matching state.
            cf.sources[key] = next
        }
    }

    // Unified search (beta) adds an "All" option that merges both sources.
    val unifiedOn = rememberBeta(BetaFeature.UNIFIED_SEARCH)
    val tools = context.services.modTools
    // "All" counts only while the beta is on; a missing entry reads as off.
    val all = unifiedOn && tools.allSources[key] == true
    // Source switch handed to each engine as its header content.
    val header: @Composable () -> Unit = {
        if (unifiedOn) AllSourcesSwitch(
            if (all) null else source,
            { tools.allSources[key] = false; select(it) },
            { tools.allSources[key] = true },
        )
        else SourceSwitch(source, select)
    }
    if (all) {
        // Collected here so the unified screen recomposes when the instance list changes.
        val target = instance ?: context.services.instances.state.collectAsState().value.instances.find { it.id == model.targetInstanceId }
        UnifiedSearchScreen(context, key, model.query.type, target, title,
            subtitle = instance?.name, featureId = if (instance != null) "library" else key,
            header = header)
    } else if (source == ContentProvider.CURSEFORGE) {
        CfSearchScreen(context, cfModel, classes, title,
            subtitle = instance?.name ?: CurseForgeStrings.subtitle(),
            // Scoped installs hand off back to the instance's Content tab.
            featureId = if (instance != null) "library" else key, showTarget = instance == null,
            onSelectModrinth = { select(ContentProvider.MODRINTH) }, header = header)
    } else {
        modrinth(header)
    }
}

@Composable
fun SearchScreen(
    context: FeatureContext,
    model: SearchModel,
    types: List<ProjectType>,
    title: String,
    subtitle: String?,
    featureId: String,
    showTarget: Boolean,
    showHeader: Boolean = true,
    /** Extra header controls: in the title row on a wide header, beneath the title
     *  otherwise. */
    headerExtra: (@Composable () -> Unit)? = null,
    /** Rendered above the results only while the query is blank. */
    aboveResults: (@Composable () -> Unit)? = null,
) {
    val compact = context.windowSize.isCompact
    val expanded = context.windowSize == WindowSizeClass.EXPANDED
    var filtersOpen by remember { mutableStateOf(false) }
    // Which hit's install dialog is open (null = closed) and whether it is a reinstall.
    var installFor by remember { mutableStateOf<SearchHit?>(null) }
    var reinstall by remember { mutableStateOf(false) }

    val instances = context.services.instances.state.collectAsState()
    // Null when no target id is set or no instance has that id.
    val target = instances.value.instances.find { it.id == model.targetInstanceId }

    // Keyed on `model`, so a new model triggers its own load.
    LaunchedEffect(model) { model.ensureLoaded() }
    // Opens the project page for a hit.
    val open: (SearchHit) -> Unit = remember(context, model, featureId) {
        { hit ->
            context.navigator.push(ProjectDestination(hit.projectId, model.query.type, model.targetInstanceId, featureId))
        }
    }
    val pad = if (compact) 16.dp else 28.dp

    // Whether the header collapses is derived from the available height.
    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxSize()) {
        val collapsible = showHeader && headerCollapses(expanded, maxHeight)
        // Also passed to the header state so an empty or failed search can change how the header
        // scrolls.
        val scrolled = searchNoMatches(model.results.isEmpty(), model.error != null, model.text)
        val scroll = rememberSearchHeaderState(collapsible, scrolled, model.text, model.query.type,
            model.results.isEmpty(), model.error != null)
        // Title + subtitle ([ScreenHeader]); draws nothing when showHeader is false.
        val titleRow: @Composable () -> Unit = {
            if (showHeader) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Compact windows always put the extra beneath. Otherwise it sits beside the
                    // title from 1200dp of header width up.
                    val extraBeside = !compact && maxWidth >= HEADER_EXTRA_BESIDE_MIN
                    Column {
                        // Wide: the extra sits in the title row. Narrow/compact: beneath the title.
                        ScreenHeader(title, subtitle = subtitle, navigator = context.navigator) {
                            if (extraBeside) headerExtra?.invoke()
                            if (showTarget) InstanceTargetButton(context, model, compact)
                        }
                        // `headerExtra` is drawn exactly once, either in the title row or here.
                        if (!extraBeside && headerExtra != null) { Spacer(Modifier.height(8.dp)); headerExtra() }
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
        val searchField: @Composable () -> Unit = {
            SearchField(model.text, model::setText,
                placeholder = types.singleOrNull()?.let { DiscoverStrings.searchTypeHint(DiscoverStrings.typeTitle(it)().lowercase()) } ?: DiscoverStrings.searchHint(),
                modifier = Modifier.fillMaxWidth())
        }
        val typeTabs: @Composable () -> Unit = {
            if (types.size > 1) {
                Spacer(Modifier.height(4.dp))
                TypeTabs(types, model.query.type, model::setType, Modifier.fillMaxWidth())
            }
        }

        // No header, no top spacing.
        val topGap = if (showHeader) 20.dp else 0.dp
        Column(
            Modifier.fillMaxSize().padding(start = pad, top = topGap, end = pad)
                .nestedScroll(scroll.connection).collapsingHeaderWheel(scroll).pageWidth(),
        ) {
            // Collapsing needs both a visible header and a height that `headerCollapses` allows.
            if (collapsible) {
                // Title and tabs collapse away; the search field stays pinned below them.
                CollapsingHeader(scroll) { Column { titleRow(); typeTabs() } }
                searchField()
            } else {
                titleRow()
                searchField()
                typeTabs()
            }
            Spacer(Modifier.height(10.dp))

            Row(Modifier.fillMaxSize()) {
                // Expanded windows show the filters as a fixed 260dp side column. Narrower ones
                // fold them under the results bar behind the `filtersOpen` toggle.
                if (expanded) {
                    Column(
                        Modifier.width(260.dp).fillMaxHeight().verticalScroll(rememberScrollState())
                            .padding(end = 20.dp, bottom = 24.dp),
                    ) { FilterPanel(model) }
                }
                // Takes the width left over after the optional filter column.
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // Shown only while the query is blank, above the results bar.
                    if (aboveResults != null && model.text.isBlank()) aboveResults()
                    // On expanded windows the toggle state is passed as null and `filtersOpen` is
                    // not used for filters.
                    ResultsBar(model, filtersExpanded = if (expanded) null else filtersOpen, onToggleFilters = { filtersOpen = !filtersOpen })
                    Spacer(Modifier.height(6.dp))
                    if (!expanded) CollapsibleFilters(model, open = filtersOpen)
                    ResultsList(context, model, target, open,
                        onInstall = { reinstall = false; installFor = it },
                        onReinstall = { hit -> reinstall = true; installFor = hit },
                        modifier = Modifier.weight(1f).fillMaxWidth())
                }
            }
        }
    }
    installFor?.let { hit ->
        // Minimal project built from the search hit for the install dialog.
        val stub = Project(
            id = hit.projectId, slug = hit.slug, type = hit.projectType,
            title = hit.title, description = hit.description, iconUrl = hit.iconUrl,
        )
        // Uses the current query type, not the hit's own project type.
        val t = model.query.type
        // Without a chosen target, default to the most recently played (or newest) instance.
        val dest = model.targetInstanceId ?: instances.value.instances.maxByOrNull { it.lastPlayedAt ?: it.createdAt }?.id
        // Dismissing clears `installFor`, which removes the dialog.
        InstallDialog(context, stub, t, null, null, dest, { installFor = null }, reinstall)
    }
}
