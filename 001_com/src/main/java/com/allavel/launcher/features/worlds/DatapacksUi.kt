/*
 * Builds the Compose screens for one world's datapacks: a section that lists the installed packs,
 * and a dialog that searches Modrinth and downloads packs into the world folder.
 * `DatapacksSection` loads packs from `WorldsModule` and reloads them when the world, the module
 * revision or the number of running Modrinth install tasks for the instance changes. It never
 * launches coroutines; each toggle and removal goes to the caller's `act` lambda as a suspend
 * block. `AddDatapackDialog` debounces the query and runs installs in its own composition scope.
 * It keeps the ids of in-flight projects to disable their buttons, and it calls `datapacksChanged`
 * on the worlds module after each install finishes.
 */
package com.allavel.launcher.features.worlds

import com.allavel.launcher.game.world.Datapack
import com.allavel.launcher.instances.Instance
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.modrinth.SearchHit
import com.allavel.launcher.features.discover.modrinth.SearchQuery
import com.allavel.launcher.features.discover.modrinth.search
import com.allavel.launcher.features.discover.ui.Pill
import com.allavel.launcher.features.discover.ui.ProjectIcon
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.SearchField
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.rememberTaskKeys
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Actions the datapacks section runs against the [WorldsModule].
 */
suspend fun setDatapackEnabledInWorld(
    module: WorldsModule,
    instance: Instance,
    worldFolder: String,
    datapack: Datapack,
    enabled: Boolean,
) {
    // Delegates unchanged to `WorldsModule`, passing the world folder name that identifies the
    // world inside the instance.
    module.setDatapackEnabled(instance, worldFolder, datapack, enabled)
}

/**
 * Removal counterpart of `setDatapackEnabledInWorld`, forwarding the same instance and world
 * folder to `WorldsModule.removeDatapack`.
 */
suspend fun removeDatapackFromWorld(
    module: WorldsModule,
    instance: Instance,
    worldFolder: String,
    datapack: Datapack,
) {
    module.removeDatapack(instance, worldFolder, datapack)
}

/**
 * `onAdd` only reports the button press, since opening the add dialog is up to the caller. `act`
 * must run the suspend blocks it receives, and any error handling or scheduling of them belongs to
 * the caller.
 */
@Composable
fun DatapacksSection(
    context: FeatureContext,
    instance: Instance,
    folder: String,
    onAdd: () -> Unit,
    act: (suspend () -> Unit) -> Unit,
) {
    val module = context.services.worlds
    val revision by module.revision.collectAsState()
    // Only the size of this key set is used, as a reload key below, so starting or finishing a
    // Modrinth install for this instance makes the list load again.
    val installs by context.services.tasks.rememberTaskKeys(instance.id) {
        it.startsWith(InstanceContent.installKeyPrefix(instance.id, ContentProvider.MODRINTH))
    }
    // Holds the pack awaiting removal confirmation; null means no dialog is shown.
    var toRemove by remember { mutableStateOf<Datapack?>(null) }
    // Reloads when the world, the module revision or the number of running installs changes
    val packs = produceState<Result<List<Datapack>>?>(null, instance.id, folder, revision, installs.size) {
        // `runCatching` turns a load failure into a `Result`, so the branch below shows an error
        // banner; the initial null value stands for still loading.
        value = runCatching { module.datapacks(instance, folder) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                WorldsStrings.datapacks(),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            FilledTonalButton(onClick = onAdd) { Text(WorldsStrings.addDatapack()) }
        }
        val current = packs.value
        // The branch order matters: null shows a spinner and a failure shows a banner before
        // anything calls `getOrThrow`, so `getOrThrow` only runs on a success.
        when {
            current == null -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            // `exceptionOrNull()` cannot be null here because this branch is reached only when
            // `isFailure` is true.
            current.isFailure -> ErrorBanner(current.exceptionOrNull()!!.toUiText().text())
            current.getOrThrow().isEmpty() -> Text(
                WorldsStrings.noDatapacks(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            else -> {
                val list = current.getOrThrow()
                list.forEach { pack ->
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(
                                    pack.displayName,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (pack.enabled) MaterialTheme.colorScheme.onSurface
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.weight(1f, fill = false),
                                )
                                // Only packs whose `folderPack` flag is true get the folder pill
                                // next to their name.
                                if (pack.folderPack) Pill(WorldsStrings.folderPack(), icon = Icons.Outlined.Folder)
                            }
                            // A null description is dropped by `listOfNotNull`, so the line then
                            // holds only the formatted size; otherwise it is the description, a
                            // dot separator and the size.
                            Text(
                                listOfNotNull(pack.description, Formatters.bytes(pack.sizeBytes)).joinToString("  ·  "),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The switch shows `pack.enabled` from the loaded list, not a local value,
                        // so it moves to `it` only once `packs` is produced again after the
                        // change.
                        Switch(pack.enabled, { act { module.setDatapackEnabled(instance, folder, pack, it) } })
                        TooltipIconButton(
                            Icons.Outlined.DeleteOutline,
                            CommonStrings.remove(),
                            { toRemove = pack },
                        )
                    }
                }
                // Shown while at least one datapack is switched off
                if (list.any { pack -> !pack.enabled }) {
                    Text(
                        WorldsStrings.disabledNote("datapacks-disabled"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
    // The dialog stays composed while `toRemove` is non-null; `onConfirm` hands the removal to
    // `act`, and `onDismiss` clears the selection.
    toRemove?.let { pack ->
        ConfirmDialog(
            title = WorldsStrings.removeDatapackTitle(pack.displayName),
            message = WorldsStrings.removeDatapackBody(),
            confirmText = CommonStrings.remove(),
            onConfirm = { act { module.removeDatapack(instance, folder, pack) } },
            onDismiss = { toRemove = null },
            destructive = true,
        )
    }
}

/** "Add datapack" dialog: download from Modrinth straight into the world. */
@Composable
fun AddDatapackDialog(
    context: FeatureContext,
    instance: Instance,
    folder: String,
    worldName: String,
    onDismiss: () -> Unit,
) {
    val services = context.services
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<Result<List<SearchHit>>?>(null) }
    // Project ids with an install in flight; the set is replaced rather than changed in place, so
    // each change is a new state value and recomposes the buttons.
    var installing by remember { mutableStateOf(setOf<String>()) }
    // Keyed on `query`, so every keystroke cancels the running delay or search and starts over,
    // which gives the debounce; an empty query, as on first open, fetches without waiting.
    LaunchedEffect(query) {
        // Debounce while typing
        if (query.isNotEmpty()) delay(300)
        // Clearing results first shows the spinner while the request is in flight instead of the
        // previous query's hits.
        results = null
        results = try {
            // The query is trimmed and capped at 30 hits, then passed through
            // `SearchQuery.forInstance` together with the instance before searching.
            val base = SearchQuery(query.trim(), ProjectType.DATA_PACK, limit = 30)
            Result.success(
                services.modrinth.search(
                    SearchQuery.forInstance(instance, ProjectType.DATA_PACK, base),
                ).hits,
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancellation caused by a newer query ends this run, rather than
            // being stored as a failed result.
            throw e
        } catch (e: Exception) {
            // Other errors become a failed `Result`, shown as an error banner inside the dialog.
            Result.failure(e)
        }
    }

    // The id is added before launching, so the button turns disabled on the next recomposition and
    // a second click cannot start a duplicate install of the same project.
    fun install(hit: SearchHit) {
        installing = installing + hit.projectId
        scope.launch {
            try {
                // `versionId = null` leaves the choice of version to `resolveRoot`; its result is
                // the root that `install` receives.
                val root = services.content.resolveRoot(
                    ContentProvider.MODRINTH,
                    instance,
                    ProjectType.DATA_PACK,
                    hit.projectId,
                    versionId = null,
                )
                // `join` waits for the install job to complete, so `datapacksChanged` is called
                // only after the download has finished.
                services.content.install(
                    instance = instance,
                    type = ProjectType.DATA_PACK,
                    root = root,
                    target = InstallTarget.World(folder),
                ).join()
                services.worlds.datapacksChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Install failures go to the app notifier, not into `results`, so the search list
                // stays visible.
                services.notifier.error(e.toUiText())
            } finally {
                // Runs on success, failure and cancellation alike, so the button never stays stuck
                // in the installing state.
                installing = installing - hit.projectId
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(WorldsStrings.datapackSearchTitle(worldName)) },
        text = {
            Column(Modifier.width(560.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SearchField(query, { query = it }, WorldsStrings.datapackSearchHint(instance.minecraftVersion), Modifier.fillMaxWidth())
                val current = results
                // The height is bounded between 120 and 440 dp, so the spinner, the empty text and
                // the long lists share one area.
                Box(Modifier.heightIn(min = 120.dp, max = 440.dp)) {
                    when {
                        current == null -> CircularProgressIndicator(Modifier.size(24.dp).align(Alignment.Center), strokeWidth = 2.dp)
                        current.isFailure -> ErrorBanner(current.exceptionOrNull()!!.toUiText().text())
                        current.getOrThrow().isEmpty() -> Text(
                            WorldsStrings.datapackSearchEmpty(instance.minecraftVersion),
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        else -> {
                            val hits = current.getOrThrow()
                            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), state = rememberLazyListState()) {
                                // Keying by `projectId` keeps each row's identity stable when the
                                // result list changes.
                                items(hits, key = { it.projectId }) { hit ->
                                    SearchResultRow(
                                        hit = hit,
                                        trailing = {
                                            val busy = hit.projectId in installing
                                            FilledTonalButton(
                                                enabled = !busy,
                                                onClick = { install(hit) },
                                            ) { Text(if (busy) CommonStrings.installing() else CommonStrings.download()) }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.close()) } },
    )
}

/** One Modrinth search hit: icon, title, description and downloads, with [trailing] at the end. */
@Composable
private fun SearchResultRow(hit: SearchHit, trailing: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ProjectIcon(hit.iconUrl, 40.dp, ProjectType.DATA_PACK)
        Column(Modifier.weight(1f)) {
            Text(
                hit.title,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Blank entries are filtered out, so with an empty description and 1200 downloads only
            // the compact count is shown, without a leading separator.
            Text(
                listOf(hit.description, Formatters.compactCount(hit.downloads)).filter { it.isNotBlank() }.joinToString("  ·  "),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The trailing slot comes last, after the weighted column has taken the remaining width.
        trailing()
    }
}
