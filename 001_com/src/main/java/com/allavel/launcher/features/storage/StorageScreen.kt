package com.allavel.launcher.features.storage

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.SettingsCard
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.LinearProgressIndicator
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Root folder inspector: scan, per-category breakdown, and guarded cleanup. */
@Composable
internal fun StorageScreen(context: FeatureContext) {
    // The storage service supplies the published report, starts scans, builds cleanup plans and,
    // from the dialog, executes them.
    val services = context.services
    val storage = services.storage
    // The report is null until a scan has published one; the card below shows the not-scanned text
    // in that case, and each new report recomposes the screen.
    val report by storage.report.collectAsState()
    // The task map is keyed by string ids; the two lookups below are null when no task with that
    // id is present, and that presence decides which progress rows show and whether Preview
    // buttons are enabled.
    val tasks by services.tasks.tasks.collectAsState()
    val scanTask = tasks["storage-scan"]
    val cleanTask = tasks["storage-clean"]
    // Preview jobs run in this composition-bound scope, so they are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // A non-null plan opens CleanupDialog at the bottom of this function; preview sets it, and the
    // dialog's dismiss callback sets it back to null.
    var plan by remember { mutableStateOf<CleanupPlan?>(null) }
    // The backup age threshold defaults to 30 days and changes through the filter chips. preview
    // passes it to storage.plan for every action, not only PRUNE_BACKUPS.
    var backupDays by remember { mutableIntStateOf(30) }

    // Builds the cleanup plan off the UI thread and opens the confirmation dialog.
    fun preview(action: CleanupAction): Job = scope.launch {
        // Any exception thrown while planning ends in onFailure and is shown through the notifier.
        // It does not escape the launched job, and plan keeps its previous value.
        runCatching {
            withContext(Dispatchers.IO) {
                // backupDays is read when the coroutine runs, so the plan uses the chip that was
                // selected when Preview was pressed.
                storage.plan(action, backupDays)
            }
        }.onSuccess { plan = it }
            .onFailure { services.notifier.error(it.toUiText()) }
    }

    // With the Unit key this effect runs once each time the screen enters composition. It scans
    // only when no report exists yet, so returning to the screen reuses the last report, while the
    // Refresh button always rescans.
    LaunchedEffect(Unit) {
        if (storage.report.value == null) storage.scan()
    }

    // The same scroll state drives both the Column's verticalScroll and the VerticalScrollbar,
    // which keeps the scrollbar thumb in step with the content.
    val scroll = rememberScrollState()
    // The Box lets the scrollbar be placed over the right edge instead of taking a place in the
    // scrolling Column.
    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(
                    horizontal = if (context.windowSize.isCompact) 16.dp else 28.dp,
                    vertical = 20.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ScreenHeader(
                title = StorageStrings.title(),
                subtitle = StorageStrings.subtitle(),
                navigator = context.navigator,
            ) {
                TooltipIconButton(
                    icon = Icons.Outlined.FolderOpen,
                    tooltip = CommonStrings.openFolder(),
                    onClick = { DesktopIntegration.openFolder(services.paths.root) },
                )
                TooltipIconButton(
                    icon = Icons.Outlined.Refresh,
                    tooltip = StorageStrings.rescan(),
                    onClick = { storage.scan() },
                )
            }

            // Cards are capped at 860dp wide so rows do not stretch across wide windows.
            Column(
                modifier = Modifier.widthIn(max = 860.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Each progress row appears only while its task entry is present and shows that
                // task's title, fraction and optional stage text.
                scanTask?.let { LabeledProgress(it.title.text(), it.fraction, status = it.stage?.text()) }
                cleanTask?.let { LabeledProgress(it.title.text(), it.fraction, status = it.stage?.text()) }

                SettingsCard(
                    title = StorageStrings.usage(),
                    icon = Icons.Outlined.Info,
                ) {
                    // The delegated report property cannot be smart-cast, so it is copied to a
                    // local before the null check.
                    val r = report
                    if (r == null) {
                        Text(StorageStrings.notScanned(), style = MaterialTheme.typography.bodyMedium)
                    } else {
                        Text(
                            StorageStrings.total(
                                Formatters.bytes(r.total),
                                r.root.toAbsolutePath().toString(),
                            ),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Bars are scaled against the largest category, floored at 1 byte so the
                        // division below never divides by zero, and 1 when there are no
                        // categories. Example: categories of 400 MB and 100 MB give bars of 1.0
                        // and 0.25.
                        val max = r.categories.maxOfOrNull { it.bytes }?.coerceAtLeast(1) ?: 1L
                        // Zero-byte categories are hidden and the rest are listed largest first.
                        // Filtering out zeros cannot change the max computed above.
                        r.categories.filter { it.bytes > 0 }.sortedByDescending { it.bytes }.forEach { usage ->
                            UsageRow(StorageStrings.categoryTitle(usage.category)(), usage.bytes, usage.bytes / max.toFloat())
                        }
                        if (r.instances.isNotEmpty()) {
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            Text(StorageStrings.instances(), style = MaterialTheme.typography.labelLarge)
                            // maxOf is safe here because the list was just checked to be
                            // non-empty. The floor of 1 guards the all-zero case, and instances
                            // keep the report's order instead of being sorted.
                            val maxInstance = r.instances.maxOf { it.bytes }.coerceAtLeast(1)
                            r.instances.forEach { instance ->
                                UsageRow(instance.name, instance.bytes, instance.bytes / maxInstance.toFloat())
                            }
                        }
                    }
                }

                SettingsCard(
                    title = StorageStrings.actions(),
                    icon = Icons.Outlined.Refresh,
                ) {
                    // One row is built for each CleanupAction, in enum declaration order.
                    CleanupAction.entries.forEach { action ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    StorageStrings.actionTitle(action)(),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                Text(
                                    StorageStrings.hint(action)(),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // The day chips appear only for backup pruning. A chip shows as
                                // selected when it equals backupDays, so no chip is highlighted if
                                // the current value is not among BACKUP_DAY_CHOICES.
                                if (action == CleanupAction.PRUNE_BACKUPS) {
                                    FlowRow(
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                        verticalArrangement = Arrangement.Center,
                                    ) {
                                        Text(
                                            StorageStrings.olderThan(),
                                            modifier = Modifier.align(Alignment.CenterVertically),
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                        StorageService.BACKUP_DAY_CHOICES.forEach { days ->
                                            FilterChip(
                                                selected = days == backupDays,
                                                onClick = { backupDays = days },
                                                label = { Text(StorageStrings.days(days)) },
                                            )
                                        }
                                    }
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            // Preview is disabled while a storage-clean task is present; a running
                            // scan does not disable it.
                            OutlinedButton(
                                enabled = cleanTask == null,
                                onClick = { preview(action) },
                            ) { Text(CommonStrings.preview()) }
                        }
                    }
                }
                // The deduplication card is composed only while the DEDUPLICATE_FILES beta flag is
                // on.
                if (rememberBeta(BetaFeature.DEDUPLICATE_FILES)) {
                    DedupCard(context)
                }
            }
        }
        // The scrollbar sits outside the scrolling Column, so it stays fixed at the right edge
        // while the content moves.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scroll),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }

    // The dialog is composed after the Box, and its dismiss callback is the only path shown here
    // that clears plan.
    plan?.let { current ->
        CleanupDialog(services, current) { plan = null }
    }
}

/**
 * One labelled usage line: the name, truncated to one line, beside its formatted size, with a
 * proportional bar underneath.
 */
@Composable
private fun UsageRow(label: String, bytes: Long, fraction: Float) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(Formatters.bytes(bytes), style = MaterialTheme.typography.labelLarge)
        }
        // The fraction is clamped to 0..1 before reaching the indicator, whatever the caller
        // computed.
        LinearProgressIndicator(progress = { fraction.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
    }
}

/** Confirmation dialog listing what a cleanup will delete. */
@Composable
fun CleanupDialog(services: AppServices, plan: CleanupPlan, onDismiss: () -> Unit) {
    // The localized action name is reused inside the confirmation title.
    val title = StorageStrings.actionTitle(plan.action)()
    // The confirm button is enabled only when the plan has items and no blocker. It calls
    // storage.execute and then onDismiss right away, so the dialog closes as soon as execute
    // returns without waiting on any later result.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(StorageStrings.confirmTitle(title)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A non-null blockedBy shows an error-coloured note, and it also keeps the confirm
                // button disabled.
                plan.blockedBy?.let {
                    IconNote(
                        icon = Icons.Outlined.Info,
                        text = StorageStrings.blockedText(it)(),
                        useErrorColor = true,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // With no items only the nothing-to-do text is shown, and confirm stays disabled.
                if (plan.items.isEmpty()) {
                    Text(StorageStrings.nothing())
                } else {
                    Text(
                        StorageStrings.confirmFree(Formatters.bytes(plan.bytes), plan.files),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Only the 12 largest items are listed. Example: a plan with 20 items shows 12
                    // rows followed by the text for the 8 more.
                    plan.items.sortedByDescending { it.bytes }.take(12).forEach { item ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                item.label,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                Formatters.bytes(item.bytes),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    if (plan.items.size > 12) {
                        Text(
                            StorageStrings.more(plan.items.size - 12),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Kept entries are reduced to their distinct reasons, so each note appears at most
                // once however many entries share a reason.
                plan.kept.values.toSet().forEach { reason ->
                    when (reason) {
                        KeepReason.VERSION_JSON_UNREADABLE ->
                            IconNote(icon = Icons.Outlined.Info, text = StorageStrings.keptUnreadable())
                        KeepReason.ASSET_INDEX_MISSING ->
                            IconNote(icon = Icons.Outlined.Info, text = StorageStrings.keptAssetIndex())
                        // A GAME_RUNNING reason shows no note in this dialog.
                        KeepReason.GAME_RUNNING -> {}
                    }
                }
            }
        },
        confirmButton = {
            Button(
                enabled = plan.items.isNotEmpty() && plan.blockedBy == null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
                onClick = {
                    services.storage.execute(plan)
                    onDismiss()
                },
            ) { Text(CommonStrings.confirm()) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
        },
    )
}
