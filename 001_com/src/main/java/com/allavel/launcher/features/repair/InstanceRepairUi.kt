/*
 * Compose UI for the beta instance-repair feature, gated by BetaFeature.INSTANCE_REPAIR, built on
 * the InstanceRepair service taken from context.services. The instance banner scans one instance
 * through findProblems and shows the problem count; its review button opens the dialog. The dialog
 * runs its own scan, preselects every problem, and sends the checked ones to repair.repair on
 * Dispatchers.IO. Results and failures go to services.notifier. The banner and dialog share only
 * the reviewing flag and the checks counter, which the dialog's dismissal bumps to force a rescan.
 * The list recovery banner renders whatever the repair.recovery state holds and calls restoreList
 * or dismissList.
 */
package com.allavel.launcher.features.repair

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

// Scans the instance off the main thread; a failing scan counts as no problems.
private suspend fun findProblems(
  repair: InstanceRepair,
  instance: Instance,
): List<InstanceProblem> =
  withContext(Dispatchers.IO) {
    runCatching { repair.check(instance) }.getOrDefault(emptyList())
  }

/**
 * Repairs the checked problems and reports the outcome. onDismiss is called only when the repair
 * succeeds; busy is cleared on every path.
 */
private suspend fun runRepair(
  services: AppServices,
  instance: Instance,
  onDismiss: () -> Unit,
  problems: MutableState<List<InstanceProblem>?>,
  selected: MutableState<Set<InstanceProblem>>,
  repair: InstanceRepair,
  busy: MutableState<Boolean>,
) {
  try {
    // A null problems value, meaning the scan has not finished, yields an empty chosen list.
    // Filtering the scan list keeps scan order rather than set order: with problems [A, B, C] and
    // selected {C, A}, chosen is [A, C].
    val chosen = (problems.value.orEmpty()).filter { it in selected.value }
    // The repair's return value becomes the first format argument of the message, placed next to
    // chosen.size and the instance name.
    val fixed = withContext(Dispatchers.IO) { repair.repair(instance.id, chosen) }
    services.notifier.info(
      UiText.of(RepairStrings.repaired, fixed, chosen.size, instance.name),
    )
    // Reached only after a successful repair; on an exception the caller stays open and only the
    // error is shown.
    onDismiss()
  } catch (e: Exception) {
    services.notifier.error(e.toUiText())
  } finally {
    // Clearing busy in finally re-enables the controls after both success and failure.
    busy.value = false
  }
}

/**
 * Instance-repair UI (beta, gated by [BetaFeature.INSTANCE_REPAIR]).
 *
 * [InstanceRepairBanner] shows how many problems were found on an instance; [InstanceRepairDialog] lets
 * the user repair the selected problems. [ListRecoveryBanner] offers to restore a lost instance list.
 */

/** Slim banner for an instance. The scan runs on [Dispatchers.IO] and re-runs when the instance, its
 *  installed version or the check counter changes. Nothing shows when no problems were found; the review
 *  button opens the checklist dialog. Beta-gated. */
@Composable
fun InstanceRepairBanner(
    context: FeatureContext,
    instance: Instance,
) {
    // When the beta flag is off the function returns before any state or effect is created, so no
    // scan runs and nothing is drawn.
    if (!rememberBeta(BetaFeature.INSTANCE_REPAIR)) return
    val repair = context.services.instanceRepair
    // Keyed on instance.id so that switching instances resets the list to empty. Otherwise the
    // previous instance's problems would stay on screen until the new scan finished.
    var problems by remember(instance.id) { mutableStateOf<List<InstanceProblem>>(emptyList()) }
    var reviewing by remember { mutableStateOf(false) }
    // Counter with no meaning of its own; incrementing it is the only way the dialog forces the
    // effect below to scan again.
    var checks by remember { mutableStateOf(0) }

    // A change to any key cancels the running scan and starts a new one. This happens when the
    // instance changes, when its installed version changes, or when checks is bumped.
    LaunchedEffect(instance.id, instance.installedVersionId, checks) {
        // A failed scan yields an empty list through findProblems, which hides the banner rather
        // than showing an error.
        problems = withContext(Dispatchers.IO) { findProblems(repair, instance) }
    }

    // With zero problems nothing is composed at all, not even an empty card.
    if (problems.isNotEmpty()) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
        ) {
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.HealthAndSafety,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onErrorContainer,
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) lets the text take the free width, so the review button is pushed to
                // the row's end.
                Text(
                    RepairStrings.banner(problems.size),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { reviewing = true }) {
                    Text(RepairStrings.review(), color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }
        }
    }

    if (reviewing) {
        // Dismissal closes the dialog and bumps checks, so the banner rescans after a repair, a
        // cancel or an outside tap.
        InstanceRepairDialog(
            context = context,
            instance = instance,
            onDismiss = { reviewing = false; checks += 1 },
        )
    }
}

/** Confirm-to-run checklist: runs the scan, lists each problem found, and repairs the user-chosen ones. */
@Composable
fun InstanceRepairDialog(
    context: FeatureContext,
    instance: Instance,
    onDismiss: () -> Unit,
) {
    val services = context.services
    val repair = services.instanceRepair
    val scope = rememberCoroutineScope()
    // Null means the scan is still running and shows the checking text. It stays distinct from an
    // empty list, which means no problems were found.
    var problems by remember { mutableStateOf<List<InstanceProblem>?>(null) }
    var selected by remember { mutableStateOf(setOf<InstanceProblem>()) }
    var busy by remember { mutableStateOf(false) }

    // Keyed only on instance.id, so the scan runs once each time the dialog enters composition for
    // an instance.
    LaunchedEffect(instance.id) {
        val found = findProblems(repair, instance)
        problems = found
        // Every found problem starts checked, so pressing Repair right away fixes all of them.
        selected = found.toSet()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Outlined.HealthAndSafety, contentDescription = null) },
        title = { Text(RepairStrings.title(instance.name)) },
        text = {
            Column(
                Modifier.widthIn(min = 340.dp, max = 540.dp).heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Copying the delegated state into a local val allows the smart cast from the
                // nullable list in the when branches.
                val list = problems
                when {
                    list == null -> Text(RepairStrings.checking(), style = MaterialTheme.typography.bodyMedium)
                    list.isEmpty() -> Text(RepairStrings.noProblems(), style = MaterialTheme.typography.bodyMedium)
                    else -> {
                        Text(
                            RepairStrings.body(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Each toggle builds a new set, adding or removing the problem. The rows
                        // are disabled while a repair is running so the selection cannot change
                        // under it.
                        list.forEach { p ->
                            CheckRow(
                                checked = p in selected,
                                label = RepairStrings.problem(p).text(),
                                enabled = !busy,
                                onToggle = { on -> selected = if (on) selected + p else selected - p },
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            val list = problems
            if (list != null && list.isNotEmpty()) {
                // Shown only when problems exist; it is disabled while busy or when nothing is
                // checked, so repair is never called with an empty selection.
                Button(
                    onClick = {
                        busy = true
                        scope.launch {
                            // Any failure is turned into an error notification. Unlike runRepair,
                            // busy is reset and the dialog is dismissed after failure as well as
                            // success.
                            runCatching {
                                // Uses the list captured when the button was composed, filtered by
                                // the selection at the moment the coroutine runs.
                                val chosen = list.filter { it in selected }
                                val fixed = withContext(Dispatchers.IO) { repair.repair(instance.id, chosen) }
                                services.notifier.info(UiText.of(RepairStrings.repaired, fixed, chosen.size, instance.name))
                            }.onFailure { services.notifier.error(it.toUiText()) }
                            busy = false
                            onDismiss()
                        }
                    },
                    enabled = !busy && selected.isNotEmpty(),
                    colors = accentButtonColors(),
                ) { Text(RepairStrings.repair()) }
            } else {
                // Shown both while checking and when no problems were found; the Cancel dismiss
                // button appears only alongside Repair.
                TextButton(onClick = onDismiss) { Text(CommonStrings.close()) }
            }
        },
        dismissButton = {
            val list = problems
            if (list != null && list.isNotEmpty()) TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
        },
    )
}

/** Instance-list recovery prompt: when instances are missing from the list, offer to restore them.
 *  Beta-gated. */
@Composable
fun ListRecoveryBanner(context: FeatureContext) {
    if (!rememberBeta(BetaFeature.INSTANCE_REPAIR)) return
    val services = context.services
    val repair = services.instanceRepair
    // Recomposes whenever the recovery state emits, so the banner appears and disappears with it.
    val recovery by repair.recovery.collectAsState()
    val lost = recovery?.missing
    // Both a null recovery value and an empty missing list hide the banner.
    if (lost.isNullOrEmpty()) return

    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.HealthAndSafety,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onErrorContainer,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    RepairStrings.listBanner(lost.size),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Missing instance names, joined with the default ", " separator.
            Text(
                lost.joinToString { it.name },
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // restoreList runs directly in the click handler rather than in a coroutine. The
                // size of its result goes into the success message.
                Button(
                    onClick = {
                        runCatching { repair.restoreList() }
                            .onSuccess { restored -> services.notifier.info(UiText.of(RepairStrings.listRestored, restored.size)) }
                            .onFailure { services.notifier.error(it.toUiText()) }
                    },
                    colors = accentButtonColors(),
                ) { Text(RepairStrings.listRestore()) }
                // The banner hides only once the recovery state no longer reports missing
                // instances.
                OutlinedButton(onClick = { repair.dismissList() }) { Text(RepairStrings.listDismiss()) }
            }
        }
    }
}
