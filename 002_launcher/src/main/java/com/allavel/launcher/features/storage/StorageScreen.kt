package com.allavel.launcher.features.storage

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun StorageScreen(context: FeatureContext) {
    val services = context.services
    val storage = services.storage
    val report by storage.report.collectAsState()
    val tasks by services.tasks.tasks.collectAsState()
    // A task's entry exists only while that task is tracked, which is what makes its progress bar
    // appear.
    val scanTask = tasks["storage-scan"]
    val cleanTask = tasks["storage-clean"]
    val scope = rememberCoroutineScope()
    // A non-null plan is what shows the confirmation dialog, and dismissing it resets this to
    // null.
    var plan by remember { mutableStateOf<CleanupPlan?>(null) }
    // A day chip shows as selected only when its value equals this one. The prune preview uses
    // this value even when no chip matches it.
    var backupDays by remember { mutableIntStateOf(30) }

    /** Anteprima sul thread IO; il piano ottenuto apre il dialogo, gli errori vanno al notifier. */
    fun preview(action: CleanupAction) = scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                // Pruning needs the selected age threshold, while every other action previews
                // without a parameter. The preview runs off the UI thread. On failure the plan is
                // left unchanged, so no dialog opens.
                if (action == CleanupAction.PRUNE_BACKUPS) storage.previewPrune(backupDays) else storage.preview(action)
            }
        }
            .onSuccess { plan = it }
            .onFailure { services.notifier.error(it.toUiText()) }
    }

    // A scan starts only when no report exists yet, so reopening the screen reuses the last
    // report. The refresh action forces a new scan.
    LaunchedEffect(Unit) { if (storage.report.value == null) storage.scan() }
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(
                horizontal = if (context.windowSize.isCompact) 16.dp else 28.dp,
                vertical = 20.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ScreenHeader(
                title = StorageStrings.title(), subtitle = StorageStrings.subtitle(),
                parent = context.navigator,
                actions = {
                    TooltipIconButton(Icons.Outlined.FolderOpen, CommonStrings.openFolder(),
                        { DesktopIntegration.openFolder(services.paths.root) })
                    TooltipIconButton(Icons.Outlined.Refresh, StorageStrings.rescan(),
                        { storage.scan() })
                },
            )
            Column(Modifier.widthIn(max = 860.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                scanTask?.let { LabeledProgress(it.title.text(), it.fraction, stage = it.stage?.text()) }
                cleanTask?.let { LabeledProgress(it.title.text(), it.fraction, stage = it.stage?.text()) }
                SettingsCard(StorageStrings.usage(), Icons.Outlined.Info) {
                    val r = report
                    if (r == null) {
                        Text(StorageStrings.notScanned(), style = MaterialTheme.typography.bodyMedium)
                    } else {
                        Text(
                            StorageStrings.total()(Formatters.bytes(r.total), r.root.toAbsolutePath().toString()),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Bars are scaled to the largest category, not to the total, so the
                        // biggest category fills its bar. For example, 200 MB and 50 MB give 1.0
                        // and 0.25. Raising the maximum to at least 1 keeps the division finite
                        // when the list is empty or every category is zero bytes.
                        val maxBytes = (r.categories.maxOfOrNull { it.bytes } ?: 1L).coerceAtLeast(1L)
                        // Zero-byte categories are hidden and the rest run from largest to
                        // smallest.
                        r.categories.filter { it.bytes > 0 }.sortedByDescending { it.bytes }.forEach { c ->
                            UsageRow(StorageStrings.categoryTitle(c.category)(), c.bytes, c.bytes / maxBytes.toFloat())
                        }
                        if (r.instances.isNotEmpty()) {
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            Text(StorageStrings.instances(), style = MaterialTheme.typography.labelLarge)
                            // maxOf cannot throw here because the list is checked for emptiness
                            // above. The floor of 1 keeps an all-zero list from dividing 0 by 0.
                            // Instances keep the report's order and, unlike categories, zero-byte
                            // entries are still shown.
                            val maxInst = (r.instances.maxOf { it.bytes }).coerceAtLeast(1L)
                            r.instances.forEach { inst ->
                                UsageRow(inst.name, inst.bytes, inst.bytes / maxInst.toFloat())
                            }
                        }
                    }
                }
                SettingsCard(StorageStrings.actions(), Icons.Outlined.Refresh) {
                    CleanupAction.entries.forEach { action ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(StorageStrings.actionTitle(action)(), style = MaterialTheme.typography.bodyLarge)
                                Text(
                                    StorageStrings.hint(action)(),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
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
                                        StorageService.BACKUP_DAY_CHOICES.forEach { d ->
                                            FilterChip(
                                                selected = d == backupDays,
                                                onClick = { backupDays = d },
                                                label = { Text(StorageStrings.days()(d)) },
                                            )
                                        }
                                    }
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            // Previews are disabled while a cleanup task is present, so no new
                            // plan can be built during a clean. A running scan does not disable
                            // them.
                            OutlinedButton(
                                onClick = { preview(action) },
                                enabled = cleanTask == null,
                            ) { Text(StorageStrings.preview()) }
                        }
                    }
                }
                // The deduplication card is shown only while its beta feature is enabled.
                if (rememberBeta(BetaFeature.DEDUPLICATE_FILES)) DedupCard(context)
            }
        }
        // The scrollbar sits beside the scrolling column inside the Box and shares its scroll
        // state, so it tracks the column's position.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scroll),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
    plan?.let { CleanupDialog(services = services, plan = it, onDismiss = { plan = null }) }
}

@Composable
private fun UsageRow(label: String, bytes: Long, fraction: Float) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(Formatters.bytes(bytes), style = MaterialTheme.typography.labelLarge)
        }
        // The bar's progress is clamped to 0..1 whatever fraction the caller passes.
        LinearProgressIndicator(progress = { fraction.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
fun CleanupDialog(services: AppServices, plan: CleanupPlan, onDismiss: () -> Unit) {
    val title = StorageStrings.actionTitle(plan.action)()
    // Confirm is enabled only when the plan has items and nothing blocks it. It starts execute and
    // closes the dialog at once, without waiting for the result; progress then shows through the
    // clean task.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(StorageStrings.confirmTitle()(title)) },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A blocking reason is shown as an error-tinted note above the item list, and it
                // also disables the confirm button.
                plan.blockedBy?.let {
                    IconNote(
                        Icons.Outlined.Info, StorageStrings.blockedText(it)(),
                        emphasized = true, tint = MaterialTheme.colorScheme.error,
                    )
                }
                if (plan.items.isEmpty()) {
                    Text(StorageStrings.nothing())
                } else {
                    Text(
                        StorageStrings.confirmFree()(Formatters.bytes(plan.bytes), plan.files),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Only the 12 largest items are listed.
                    plan.items.sortedByDescending { it.bytes }.take(12).forEach { item ->
                        Row {
                            Text(item.label, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.width(8.dp))
                            Text(Formatters.bytes(item.bytes), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // The rest are summarised as a count: 15 items give 12 rows plus "3 more".
                    if (plan.items.size > 12) {
                        Text(StorageStrings.more()(plan.items.size - 12), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Una sola nota per ciascun motivo distinto fra gli elementi tenuti.
                plan.kept.values.toSet().forEach { reason ->
                    when (reason) {
                        // Items kept for this reason produce no note in the dialog.
                        KeepReason.GAME_RUNNING -> Unit
                        KeepReason.VERSION_JSON_UNREADABLE ->
                            IconNote(Icons.Outlined.Info, StorageStrings.keptUnreadable())
                        KeepReason.ASSET_INDEX_MISSING ->
                            IconNote(Icons.Outlined.Info, StorageStrings.keptAssetIndex())
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    services.storage.execute(plan)
                    onDismiss()
                },
                enabled = plan.items.isNotEmpty() && plan.blockedBy == null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) { Text(StorageStrings.confirm()) }
        },
        dismissButton = { TextButton(onDismiss) { Text(StorageStrings.cancel()) } },
    )
}
