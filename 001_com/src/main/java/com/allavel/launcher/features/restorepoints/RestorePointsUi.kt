/*
 * Renders a dialog for one instance's restore points and lets the user create, restore and delete
 * them. The list is loaded on Dispatchers.IO through restorePointList and reloads whenever the
 * instance id or the service's changes value changes. Every management action goes through the
 * local act helper. That helper raises a shared busy flag, which disables the buttons, and sends
 * any thrown exception to the notifier. Restore and delete take two steps: the row button only
 * stores the chosen point in state, and the ConfirmDialog shown for that state launches the real
 * job.
 */
package com.allavel.launcher.features.restorepoints

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.worlds.formatDateTime
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The restore-points dialog. Pure UI over [RestorePoints]; every management
 * failure lands on the shared notifier through `act`.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RestorePointsDialog(
    context: FeatureContext,
    instance: Instance,
    onDismiss: () -> Unit,
) {
    // The restore-point service is used both for the list read and for each action, and its
    // changes flow is one of the keys that triggers a reload.
    val services = context.services
    val points = services.restorePoints
    val language = LocalLanguage.current
    // Settings are collected as state, so the switch and the keep chips recompose with the new
    // value after each services.settings.update.
    val settings by services.settings.state.collectAsState()
    val changes by points.changes.collectAsState()
    val scope = rememberCoroutineScope()
    // busy is shared by every act job, so while any job runs all the create, restore and delete
    // controls are disabled together.
    var busy by remember { mutableStateOf(false) }
    // A non-null value here shows the matching confirmation dialog below, and setting it back to
    // null hides that dialog.
    var confirmRestore by remember { mutableStateOf<RestorePoint?>(null) }
    var confirmDelete by remember { mutableStateOf<RestorePoint?>(null) }

    // [changes] is the tick that re-reads the list after local mutations.
    val list by produceState<List<RestorePoint>?>(null, instance.id, changes) {
        // produceState restarts this block when instance.id or changes differs and keeps the
        // previous list meanwhile, so the loading text appears only before the first read
        // finishes.
        value = withContext(Dispatchers.IO) { restorePointList(points, instance) }
    }

    // Runs a management job behind the busy flag, reporting failures on the notifier.
    fun act(block: suspend () -> Unit): Job = scope.launch {
        // The flag is set inside the launched coroutine, so it takes effect when the job starts on
        // the composition's scope, which is cancelled once the dialog leaves composition.
        busy = true
        try {
            block()
        } catch (e: Exception) {
            // A failure becomes a UI text on the shared notifier, and the dialog stays open with
            // the list unchanged.
            services.notifier.error(e.toUiText())
        } finally {
            // Resetting in finally re-enables the buttons whether block returned or threw.
            busy = false
        }
    }

    // The confirm slot only closes the dialog, while the dismiss slot holds the create-now action
    // that runs restorePointCreate through act.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Outlined.History, contentDescription = null) },
        title = { Text(RestorePointStrings.title(instance.name)) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(min = 360.dp, max = 560.dp)
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    RestorePointStrings.body(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The label takes the remaining width through weight(1f), which pushes the switch
                // to the row's end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        RestorePointStrings.automatic(),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // Toggling replaces the whole settings value with a copy that differs only in
                    // autoRestorePoints.
                    Switch(
                        checked = settings.autoRestorePoints,
                        onCheckedChange = { checked ->
                            services.settings.update { it.copy(autoRestorePoints = checked) }
                        },
                        label = RestorePointStrings.automatic(),
                    )
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        RestorePointStrings.keep(),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.align(Alignment.CenterVertically),
                    )
                    // A chip is selected only when the stored keep count equals that choice
                    // exactly, so a stored count outside KEEP_CHOICES leaves every chip
                    // unselected.
                    RestorePoints.KEEP_CHOICES.forEach { n ->
                        FilterChip(
                            selected = settings.restorePointsKeep == n,
                            onClick = {
                                services.settings.update { it.copy(restorePointsKeep = n) }
                            },
                            label = { Text(n.toString()) },
                        )
                    }
                }
                HorizontalDivider()
                // The delegated list is copied to a local so the null and isEmpty checks below can
                // smart-cast it.
                val shown = list
                when {
                    // Null means the first IO read has not finished, whereas an empty list means
                    // the read finished and found no points.
                    shown == null -> Text(
                        CommonStrings.loading(),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    shown.isEmpty() -> Text(
                        RestorePointStrings.none(),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    else -> shown.forEach { point ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    formatDateTime(point.createdAt, language),
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                Text(
                                    RestorePointStrings.reason(point).resolve(language),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // details is a var because the size suffix may be appended to it
                                // below.
                                var details = RestorePointStrings.details(
                                    RestorePointStrings.version(point),
                                    point.mods,
                                    point.configFiles,
                                )
                                // The size is shown only for a positive count. For example,
                                // copiedBytes 0 adds nothing, while a positive count adds " · "
                                // followed by the Formatters.bytes text.
                                if (point.copiedBytes > 0) {
                                    details += " · " + Formatters.bytes(point.copiedBytes)
                                }
                                Text(
                                    details,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // This extra line appears only for points whose configSkipped flag
                                // is set.
                                if (point.configSkipped) {
                                    Text(
                                        RestorePointStrings.configLeftOut(),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                            Spacer(Modifier.width(8.dp))
                            // Restore only records the point here, and the job starts after the
                            // confirmation dialog below is accepted.
                            OutlinedButton(
                                onClick = { confirmRestore = point },
                                enabled = !busy,
                            ) { Text(RestorePointStrings.restore()) }
                            // Delete follows the same two-step path, setting confirmDelete rather
                            // than deleting at once.
                            TooltipIconButton(
                                icon = Icons.Outlined.DeleteOutline,
                                tooltip = CommonStrings.delete(),
                                onClick = { confirmDelete = point },
                                enabled = !busy,
                            )
                        }
                    }
                }
                // The note stays visible for as long as any act job is running.
                if (busy) {
                    IconNote(
                        Icons.Outlined.History,
                        CommonStrings.loading(),
                        Modifier.padding(top = 4.dp),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.close()) } },
        dismissButton = {
            TextButton(
                onClick = {
                    act { restorePointCreate(points, instance, services) }
                },
                enabled = !busy,
            ) { Text(RestorePointStrings.createNow()) }
        },
    )

    // The date is formatted once and passed both to the confirmation body and to
    // restorePointRestore, so both use the same text.
    confirmRestore?.let { point ->
        val date = formatDateTime(point.createdAt, language)
        ConfirmDialog(
            title = RestorePointStrings.restoreTitle(instance.name),
            body = RestorePointStrings.restoreBody(date, RestorePointStrings.version(point)),
            confirmLabel = RestorePointStrings.restore(),
            onConfirm = {
                act { restorePointRestore(points, instance, point, services, date) }
            },
            onDismiss = { confirmRestore = null },
        )
    }
    // The delete confirmation is marked destructive, and accepting it runs restorePointDelete
    // through act, so errors reach the notifier and busy guards the buttons.
    confirmDelete?.let { point ->
        ConfirmDialog(
            title = RestorePointStrings.deleteTitle(),
            body = RestorePointStrings.deleteBody(formatDateTime(point.createdAt, language)),
            confirmLabel = CommonStrings.delete(),
            destructive = true,
            onConfirm = {
                act { restorePointDelete(points, instance, point) }
            },
            onDismiss = { confirmDelete = null },
        )
    }
}
