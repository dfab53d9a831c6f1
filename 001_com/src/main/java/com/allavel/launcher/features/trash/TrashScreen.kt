/*
 * Renders the launcher's trash page: a header with open-folder and empty-all actions, an
 * auto-empty toggle, and a list of trashed entries, each with restore and permanent-delete
 * buttons. Entries are loaded on the IO dispatcher through produceState. The load is keyed on the
 * trash's change flow and on a local reload counter, so either a trash change or a finished action
 * starts a fresh load. Every mutating action runs through act, which raises a shared busy flag,
 * reports failures through the notifier and then bumps the reload counter. Permanent deletes first
 * store their target in confirmPurge or confirmEmpty, and the dialogs drawn after the main column
 * read that state.
 */
package com.allavel.launcher.features.trash

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.ViewModule
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.pageWidth
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun TrashScreen(context: FeatureContext) {
    val services = context.services
    val trash = services.launcherTrash
    val language = LocalLanguage.current
    val settings by services.settings.state.collectAsState()
    val changes by trash.changes.collectAsState()
    val scope = rememberCoroutineScope()
    // This flag is shared by all rows and the header. While it is true, every restore,
    // delete-forever and empty-trash button is disabled.
    val busy = remember { mutableStateOf(false) }
    // A non-null value is the entry waiting for permanent-delete confirmation, and it makes the
    // dialog at the end of the screen appear.
    val confirmPurge = remember { mutableStateOf<TrashEntry?>(null) }
    val confirmEmpty = remember { mutableStateOf(false) }

    // This counter is only read as a produceState key. Because act increments it after each
    // action, the list reloads even when the changes flow emits nothing.
    val reload = remember { mutableStateOf(0) }
    // Null means nothing has loaded yet, which is distinct from an empty trash. The state holder
    // is remembered without keys, so during a reload the previous list stays on screen until the
    // new one is assigned.
    val entries by produceState<List<TrashEntry>?>(null, changes, reload.value) {
        value = withContext(Dispatchers.IO) { loadEntries(trash) }
    }

    Column(
        Modifier.pageWidth().fillMaxHeight()
            .padding(horizontal = if (context.windowSize.isCompact) 16.dp else 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader(
            TrashStrings.title(), subtitle = TrashStrings.subtitle(), navigator = context.navigator,
        ) {
            TooltipIconButton(Icons.Outlined.FolderOpen, CommonStrings.openFolder(), {
                DesktopIntegration.openFolder(services.paths.trash)
            })
            // The button is disabled while an action runs, while entries is still null, and when
            // the trash is empty.
            OutlinedButton(
                onClick = { confirmEmpty.value = true },
                enabled = !busy.value && !entries.isNullOrEmpty(),
            ) { Text(TrashStrings.emptyTrash()) }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(TrashStrings.autoEmpty(), style = MaterialTheme.typography.bodyLarge)
                Text(
                    TrashStrings.autoEmptyHint(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The toggle holds no local state. It writes a copied settings object, and the checked
            // value comes back through the collected settings flow.
            Switch(
                checked = settings.autoEmptyTrash,
                onCheckedChange = { checked ->
                    services.settings.update { it.copy(autoEmptyTrash = checked) }
                },
                accessibilityLabel = TrashStrings.autoEmpty(),
            )
        }

        // The delegated entries property is copied into a local val so that the when branches can
        // smart-cast it to a non-null list.
        val list = entries
        when {
            list == null -> Text(CommonStrings.loading(), style = MaterialTheme.typography.bodyMedium)
            list.isEmpty() -> EmptyState(
                icon = Icons.Outlined.DeleteOutline,
                title = TrashStrings.empty(),
                body = TrashStrings.emptyBody(),
            )
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Lazy list bounded by this slot, with a scrollbar attached at its end.
                val listState = rememberLazyListState()
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each row is keyed by its path string so that rows keep their identity across
                    // reloads. LazyColumn requires these keys to be unique within the list.
                    items(list, key = { it.item.path.toString() }) { entry ->
                        Card {
                            Row(
                                Modifier.fillMaxWidth().padding(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The icon only mirrors the category, so it gets no content
                                // description.
                                Icon(iconOf(entry.item.category), contentDescription = null)
                                Column(Modifier.weight(1f)) {
                                    Text(entry.title)
                                    // The secondary line combines the localized category, the time
                                    // since deletion, the formatted size and the days left from
                                    // daysLeft.
                                    Text(
                                        TrashStrings.meta(
                                            entry.categoryLabel.text(), Formatters.relativeTime(entry.deletedAt, language),
                                            Formatters.bytes(entry.bytes), daysLeft(entry.deletedAt),
                                        ),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // Restore needs no confirmation and goes straight through act.
                                OutlinedButton(
                                    enabled = !busy.value,
                                    onClick = {
                                        act(scope, services, busy, reload) { restoreAndNotify(services, trash, entry) }
                                    },
                                ) { Text(TrashStrings.restore()) }
                                // This button only opens the confirmation dialog; the delete
                                // happens in that dialog's onConfirm.
                                OutlinedButton(
                                    enabled = !busy.value,
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        contentColor = MaterialTheme.colorScheme.error,
                                    ),
                                    onClick = { confirmPurge.value = entry },
                                ) { Text(TrashStrings.deleteForever()) }
                            }
                        }
                    }
                }
                // The scrollbar shares listState with the LazyColumn. The 12dp offset moves it to
                // the right, past the edge of the cards.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .offset(x = 12.dp)
                        .fillMaxHeight(),
                )
            }
        }
    }

    // The dialogs are drawn after the Column so that they overlay the page. Confirming passes the
    // captured entry to purgeEntry through act.
    confirmPurge.value?.let { entry ->
        ConfirmDialog(
            title = TrashStrings.deleteForeverTitle(entry.title),
            body = TrashStrings.deleteForeverBody(),
            confirmLabel = TrashStrings.deleteForever(),
            destructive = true,
            onConfirm = { act(scope, services, busy, reload) { purgeEntry(trash, entry) } },
            onDismiss = { confirmPurge.value = null },
        )
    }

    if (confirmEmpty.value) {
        // The count and byte total come from the currently loaded list each time the dialog
        // recomposes. If nothing has loaded yet, orEmpty yields zero entries and zero bytes.
        val all = entries.orEmpty()
        val bytes = all.sumOf { it.bytes }
        ConfirmDialog(
            title = TrashStrings.emptyAllTitle(),
            body = TrashStrings.emptyAllBody(all.size, Formatters.bytes(bytes)),
            confirmLabel = TrashStrings.emptyAll(),
            destructive = true,
            onConfirm = { act(scope, services, busy, reload) { purgeAllAndReport(trash, services) } },
            onDismiss = { confirmEmpty.value = false },
        )
    }
}

/**
 * The result is 7 minus the whole days elapsed, and integer division rounds partial days down. An
 * entry deleted 2.5 days ago gives 7 − 2 = 5. An entry deleted 10 days ago gives −3, which is
 * clamped to 0.
 */
private fun daysLeft(deletedAt: Long, now: Long = System.currentTimeMillis()): Long =
    (7L - (now - deletedAt) / 86_400_000L).coerceAtLeast(0)

/**
 * Worlds and backups share the globe icon, and any category not listed falls back to the generic
 * file icon.
 */
private fun iconOf(category: String): androidx.compose.ui.graphics.vector.ImageVector = when (category) {
    "worlds", "backups" -> Icons.Outlined.Public
    "screenshots" -> Icons.Outlined.Image
    "instances" -> Icons.Outlined.ViewModule
    "content" -> Icons.Outlined.Extension
    else -> Icons.Outlined.InsertDriveFile
}

/**
 * The block runs in the composition's coroutine scope, so leaving the screen cancels it. The
 * finally block still executes on cancellation.
 */
private fun act(
    scope: kotlinx.coroutines.CoroutineScope,
    services: AppServices,
    busy: MutableState<Boolean>,
    reload: MutableState<Int>,
    block: suspend () -> Unit,
) = scope.launch {
    busy.value = true
    try {
        block()
    } catch (error: Exception) {
        // An exception is shown as a notification instead of being rethrown, so one failed action
        // does not tear down the shared scope.
        services.notifier.error(error.toUiText())
    } finally {
        busy.value = false
        // The counter is bumped in finally, so the list reloads after both success and failure and
        // reflects whatever partial change the action made.
        reload.value++
    }
}
