/*
 * Builds a reusable Compose picker for a mod loader, a Minecraft version and a loader build.
 * VersionPickerState holds every choice, filter and loaded list as snapshot state.
 * rememberVersionPickerState creates that state once and runs three LaunchedEffect blocks that
 * fill it from AppServices. VersionPicker reads and writes the same fields as the user clicks, so
 * a change of loader or version restarts the effects keyed on those fields. Incrementing reloadKey
 * from a retry banner restarts all three effects. visibleVersions narrows the manifest for the
 * list, and VersionRow draws one entry.
 */
package com.allavel.launcher.features.library

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.servers.join.JoinRules
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.loaders.LoaderVersion
import com.allavel.launcher.game.model.ManifestVersion
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.LinearProgressIndicator
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.icons.AllavelIcons
import com.allavel.launcher.ui.theme.extended
import com.allavel.launcher.ui.theme.focusRing

import java.util.concurrent.CancellationException

/**
 * État d'un sélecteur de version. Porté par l'appelant pour qu'il puisse y lire
 * à n'importe quel moment. La liste, elle, reste l'affaire du composant.
 */
public class VersionPickerState(
    initialVersion: String? = null,
    initialLoader: LoaderType = LoaderType.VANILLA,
    initialLoaderVersion: String? = null,
    initialIncludeSnapshots: Boolean = false,
) {
    /** Version Minecraft choisie, ou `null` tant qu'aucune n'est sélectionnée. */
    public var minecraftVersion: String? by mutableStateOf(initialVersion)

    /**
     * Selected loader. VANILLA makes both loader effects return early and hides the build section
     * of the picker.
     */
    public var loader: LoaderType by mutableStateOf(initialLoader)

    /** Build du loader choisi. Sans effet pour le vanilla. */
    public var loaderVersion: String? by mutableStateOf(initialLoaderVersion)

    /** Recherche saisie dans le filtre. */
    public var query: String by mutableStateOf("")

    /**
     * Type filters read by visibleVersions. A manifest entry whose type is neither release nor
     * snapshot is never let through by them. includeSnapshots starts from the showSnapshots
     * setting, which rememberVersionPickerState passes in.
     */
    public var includeReleases: Boolean by mutableStateOf(true)
    public var includeSnapshots: Boolean by mutableStateOf(initialIncludeSnapshots)

    /** Raison du dernier échec de chargement du manifeste, ou `null`. */
    public var versionsError: UiText? by mutableStateOf(null)

    /** Raison du dernier échec de chargement lié au loader, ou `null`. */
    public var loaderError: UiText? by mutableStateOf(null)

    /** Vrai pendant le chargement des versions supportées par le loader. */
    public var supportedLoading: Boolean by mutableStateOf(false)

    /**
     * Null until the manifest loads. While it is null, the list area shows the loading text
     * instead of entries.
     */
    public var versions: List<ManifestVersion>? by mutableStateOf(null)
    /**
     * Game versions reported by loaderMeta for the current loader. It is reset to null on every
     * loader change or reload, and it stays null for vanilla.
     */
    public var supported: Set<String>? by mutableStateOf(null)
    /**
     * Marks the row that gets the "latest" badge. It is also the default version when none was
     * given.
     */
    public var latestRelease: String? by mutableStateOf(null)
    /**
     * Builds for the current loader and version. It is null while loading, after a failure, and
     * for vanilla.
     */
    public var loaderVersions: List<LoaderVersion>? by mutableStateOf(null)

    /** Relance les chargements quand on l'incrémente. */
    public var reloadKey: Int by mutableStateOf(0)

    /** Cálculo puro de si la selección está completa (vanilla no necesita loader-version). */
    fun isComplete(): Boolean {
        // Example: loader FABRIC with loaderVersion "x" while loaderVersions is still null gives
        // `null == true`, so the selection is not complete until the builds arrive and contain
        // "x".
        if (minecraftVersion == null) return false
        if (loader == LoaderType.VANILLA) return true
        val lv = loaderVersion ?: return false
        return loaderVersions?.any { it.version == lv } == true
    }

    /**
     * Versions affichées, selon les filtres et compte tenu de la recherche
     * saisie.
     *
     * La version retenue reste toujours dans la liste, même si les filtres
     * l'écartent.
     */
    public fun visibleVersions(): List<ManifestVersion> {
        // Without a manifest there is nothing to filter, even if a version is already selected.
        val versions = versions ?: return emptyList()
        // Keeps an entry only if its type is allowed and its id matches the query. Example: with
        // snapshots off and query "1.20", release "1.20.1" stays and snapshot "23w31a" is dropped.
        val candidRA = versions.filter { v ->
            val typeOk = when (v.type) {
                ManifestVersion.TYPE_RELEASE -> includeReleases
                ManifestVersion.TYPE_SNAPSHOT -> includeSnapshots
                else -> false
            }
            // The match ignores case and is a plain substring test. An empty query lets every
            // entry of an allowed type through.
            typeOk && (query.isEmpty() || v.id.contains(query, ignoreCase = true))
        }
        // If the selected id exists in the manifest but was filtered out, it is appended after the
        // matches rather than at its manifest position. A selected id that is absent from the
        // manifest adds nothing.
        versions.firstOrNull { it.id == minecraftVersion }
            ?.let { kept -> if (kept !in candidRA) return candidRA + kept }
        return candidRA
    }
}

/**
 * Crée l'état du sélecteur et charge les données qu'il exige.
 *
 * - le manifeste des versions, au lancement ;
 * - les versions supportées par le loader, dès que le loader change ;
 * - les builds du loader, dès que la version ou le loader change.
 */
@Composable
public fun rememberVersionPickerState(
    services: AppServices,
    initialVersion: String? = null,
    initialLoader: LoaderType = LoaderType.VANILLA,
    initialLoaderVersion: String? = null,
): VersionPickerState {
    // remember has no keys, so the initial arguments and the snapshot setting are read only on the
    // first composition. Later arguments do not reset the state.
    val state = remember {
        VersionPickerState(
            initialVersion = initialVersion,
            initialLoader = initialLoader,
            initialLoaderVersion = initialLoaderVersion,
            initialIncludeSnapshots = services.settings.current.showSnapshots,
        )
    }

    // Reading reloadKey here subscribes this composable to it, so a retry recomposes it and
    // relaunches every effect keyed on the value.
    val reloadKey = state.reloadKey

    // Clears the previous error first, so a retry hides the old banner while it loads.
    LaunchedEffect(reloadKey) {
        state.versionsError = null
        try {
            val manifest = services.versionManifest.get()
            state.versions = manifest.versions
            state.latestRelease = manifest.latest.release
            // Falls back to the latest release only when nothing is chosen, so an initialVersion
            // passed by the caller is kept.
            if (state.minecraftVersion == null) {
                state.minecraftVersion = manifest.latest.release
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Throwable) {
            state.versionsError = e.toUiText()
        }
    }

    // Runs again on each loader change. It resets supported and loaderError before checking for
    // vanilla, so switching back to vanilla also clears them.
    LaunchedEffect(state.loader, reloadKey) {
        state.supported = null
        state.loaderError = null
        if (state.loader == LoaderType.VANILLA) return@LaunchedEffect

        // While this is true, the version list shows the loading text. The finally block resets it
        // on success, failure or cancellation.
        state.supportedLoading = true
        try {
            state.supported = services.loaderMeta.supportedGameVersions(state.loader)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Throwable) {
            state.loaderError = e.toUiText()
        } finally {
            state.supportedLoading = false
        }
    }

    // Clearing the builds first means the build selector never offers builds of the previous
    // loader or version while new ones load.
    LaunchedEffect(state.loader, state.minecraftVersion, reloadKey) {
        state.loaderVersions = null
        // Nothing to fetch until a version is chosen. Any builds stay cleared.
        val mc = state.minecraftVersion ?: return@LaunchedEffect
        if (state.loader == LoaderType.VANILLA) return@LaunchedEffect
        try {
            val builds = services.loaderMeta.versions(state.loader, mc)
            state.loaderVersions = builds
            // A build that still exists in the new list is kept. If the current loaderVersion is
            // null or absent from the list, JoinRules.loaderBuild picks one from the builds, with
            // no required build.
            if (builds.none { it.version == state.loaderVersion }) {
                state.loaderVersion = JoinRules.loaderBuild(state.loader, builds, required = null)
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Throwable) {
            // Writes the same loaderError field as the supported-versions effect, so one banner
            // below reports whichever failure came last.
            state.loaderError = e.toUiText()
        }
    }
    return state
}

/**
 * Sélecteur de version réutilisable : loader, version Minecraft avec filtre, et
 * version du loader. Le titre de la version Minecraft passe dans la ligne du
 * filtre à partir de 560 dp de largeur.
 *
 * Les données sont chargées par [rememberVersionPickerState].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
public fun VersionPicker(
    state: VersionPickerState,
    modifier: Modifier = Modifier,
    listHeight: Dp = 240.dp,
) {
    // Captured here so the itemText lambda of the build selector can resolve the tag strings with
    // it.
    val language = LocalLanguage.current
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                LibraryStrings.modLoader(),
                Modifier.align(Alignment.CenterVertically).padding(end = 4.dp),
                style = MaterialTheme.typography.titleSmall,
            )
            // One chip for each LoaderType entry. A click sets state.loader, which restarts the
            // two effects keyed on the loader.
            LoaderType.entries.forEach { type ->
                FilterChip(
                    selected = state.loader == type,
                    onClick = { state.loader = type },
                    label = { Text(type.displayName) },
                    leadingIcon = {
                        Icon(AllavelIcons.loader(type), null, Modifier.size(18.dp))
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primary,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                        selectedLeadingIconColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                )
            }
        }

        BoxWithConstraints {
            // Example: a width of 600 dp puts the title inside the filter row, while 480 dp puts
            // it on its own line above the row.
            val titleInRow = maxWidth >= 560.dp
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (!titleInRow) {
                    Text(LibraryStrings.minecraftVersion(), style = MaterialTheme.typography.titleSmall)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (titleInRow) {
                        Text(
                            LibraryStrings.minecraftVersion(),
                            Modifier.padding(end = 4.dp),
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    // weight(1f) gives the field whatever width the title and the two chips leave.
                    OutlinedTextField(
                        value = state.query,
                        onValueChange = { state.query = it },
                        placeholder = { Text(LibraryStrings.filterVersions()) },
                        leadingIcon = { Icon(Icons.Outlined.Search, null) },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                    )
                    // The two toggles are independent. With both off, visibleVersions keeps only
                    // the selected version, if there is one, and otherwise the "no versions" text
                    // shows.
                    FilterChip(
                        selected = state.includeReleases,
                        onClick = { state.includeReleases = !state.includeReleases },
                        label = { Text(LibraryStrings.releaseTag()) },
                    )
                    FilterChip(
                        selected = state.includeSnapshots,
                        onClick = { state.includeSnapshots = !state.includeSnapshots },
                        label = { Text(LibraryStrings.snapshotTag()) },
                    )
                }
            }
        }

        // Retry increments reloadKey, which relaunches all three loading effects, not only the
        // manifest load.
        state.versionsError?.let { error ->
            ErrorBanner(
                message = LibraryStrings.versionsError(error.text()),
                onRetry = { state.reloadKey += 1 },
            )
        }

        Surface(
            Modifier.fillMaxWidth().height(listHeight),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            val versions = state.versions
            // The loading text also covers the supported-versions load, so the list is hidden
            // while a newly chosen loader is queried.
            if (versions == null || state.supportedLoading) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(LibraryStrings.loadingVersions(), style = MaterialTheme.typography.bodyMedium)
                    // After a failure the bar is hidden, and the banner above carries the message
                    // and the retry action.
                    if (state.versionsError == null) {
                        LinearProgressIndicator(
                            Modifier.fillMaxWidth(),
                            color = MaterialTheme.extended.accent,
                        )
                    }
                }
            } else {
                // Recomputed on every recomposition. Since it reads query and the filter flags,
                // each keystroke or toggle refreshes the list.
                val visible = state.visibleVersions()
                if (visible.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            LibraryStrings.noVersions(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    // The effect is keyed on Unit, so it scrolls once when this list enters
                    // composition. An index of -1 means the chosen version is not in the list, and
                    // nothing scrolls.
                    val listState = rememberLazyListState()

                    // Amène la version choisie à l'écran à l'ouverture.
                    LaunchedEffect(Unit) {
                        val currentVersionIndex = visible.indexOfFirst { it.id == state.minecraftVersion }
                        if (currentVersionIndex == -1) return@LaunchedEffect
                        listState.scrollToItem(currentVersionIndex)
                    }

                    Box {
                        LazyColumn(
                            Modifier.fillMaxSize().padding(4.dp),
                            state = listState,
                        ) {
                            // Keys are version ids, which keeps item identity across filter
                            // changes. Ids must be unique within the list, because LazyColumn
                            // rejects duplicate keys.
                            items(visible, key = { it.id }) { version ->
                                VersionRow(
                                    version = version,
                                    selected = state.minecraftVersion == version.id,
                                    latest = version.id == state.latestRelease,
                                    onClick = { state.minecraftVersion = version.id },
                                )
                            }
                        }
                        // Drawn over the list at its end edge. VersionRow pads each row by 10 dp
                        // at the end, next to it.
                        VerticalScrollbar(
                            adapter = rememberScrollbarAdapter(listState),
                            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp),
                        )
                    }
                }
            }
        }

        // Vanilla has no builds, so this whole section and its banner appear only for other
        // loaders.
        if (state.loader != LoaderType.VANILLA) {
            val mc = state.minecraftVersion
            val builds = state.loaderVersions
            // Shows failures from either loader effect. Retry bumps reloadKey in the same way as
            // the manifest banner.
            state.loaderError?.let { error ->
                ErrorBanner(
                    message = error.text(),
                    onRetry = { state.reloadKey += 1 },
                )
            }
            when {
                // The branches are checked in order. With a failure and null builds, no branch
                // matches, so only the banner above shows.
                mc == null -> Unit
                // Échec : la bannière au-dessus porte le message et « Réessayer ».
                builds == null && state.loaderError == null -> LinearProgressIndicator(
                    Modifier.fillMaxWidth(),
                    color = MaterialTheme.extended.accent,
                )
                builds != null && builds.isEmpty() -> Text(
                    LibraryStrings.loaderNoBuilds(state.loader.displayName, mc),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                builds != null -> Selector(
                    label = LibraryStrings.loaderVersion(state.loader.displayName),
                    items = builds,
                    selectedItem = builds.firstOrNull { it.version == state.loaderVersion },
                    itemText = { build ->
                        val tag = when {
                            // Recommended takes precedence over stable, so a build flagged both is
                            // labelled recommended. A build with neither flag is labelled beta.
                            build.recommended -> LibraryStrings.recommended.resolve(language)
                            build.stable -> LibraryStrings.stable.resolve(language)
                            else -> LibraryStrings.beta.resolve(language)
                        }
                        "${build.version}  ·  $tag"
                    },
                    onSelect = { state.loaderVersion = it.version },
                    icon = AllavelIcons.loader(state.loader),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Draws one selectable manifest entry. The background and check mark follow selected, an accent
 * badge follows latest, and the release or snapshot tag comes from version.isRelease.
 */
@Composable
private fun VersionRow(
    version: ManifestVersion,
    selected: Boolean,
    latest: Boolean,
    onClick: () -> Unit,
) {
    val shape = MaterialTheme.shapes.small
    Surface(
        onClick = onClick,
        Modifier.fillMaxWidth()
            .padding(end = 10.dp)
            .focusRing(shape),
        shape = shape,
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer
        else MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight pushes the badge, tag and check box to the end of the row. A long id is
            // cut with an ellipsis on one line.
            Text(
                version.id,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (latest) {
                Surface(
                    shape = MaterialTheme.shapes.extraSmall,
                    color = MaterialTheme.extended.accentContainer,
                    contentColor = MaterialTheme.extended.onAccentContainer,
                ) {
                    Text(LibraryStrings.latest(), style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.width(8.dp))
            }
            Text(
                if (version.isRelease) LibraryStrings.releaseTag() else LibraryStrings.snapshotTag(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(8.dp))
            // The box always takes 18 dp, so the tag stays in the same column whether or not the
            // check mark is drawn.
            Box(Modifier.size(18.dp)) { if (selected) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp)) }
        }
    }
}
