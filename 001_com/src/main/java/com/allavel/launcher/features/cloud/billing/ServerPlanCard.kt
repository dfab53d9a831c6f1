/*
 * Renders a billing card for one server. It shows the current plan and lists the plans the user
 * can move to. It offers buying a plan, switching to per-minute billing or returning to free, and
 * for paid servers a resource-expansion form. A ServerPlanViewModel, remembered per server id,
 * loads the owned plans, which are collected as state and drawn through LoadView. Plan actions
 * first set one pending confirm pair, so only one confirmation dialog exists at a time. Confirmed
 * changes and expansions run in the composition's coroutine scope and report their outcome to the
 * notifier through showResult.
 */
package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.i18n.invoke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Upgrade
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.allavel.launcher.features.cloud.CloudBillingStrings
import com.allavel.launcher.features.cloud.api.ServerSummary
import com.allavel.launcher.features.cloud.ui.LoadView
import com.allavel.launcher.features.cloud.ui.showResult
import com.allavel.launcher.features.hosting.local.HostingCard
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

@Composable
fun ServerPlanCard(context: FeatureContext, server: ServerSummary) {
    // A server without an id renders nothing, since the view model and every billing call are
    // keyed by it.
    val id = server.id ?: return
    val services = context.services
    val scope = rememberCoroutineScope()
    // Keyed on id, so another server gets a fresh view model and load, while recompositions for
    // the same id reuse this one.
    val vm = remember(id) {
        ServerPlanViewModel(
            services.hosting.manage.billing,
            id,
            scope,
        )
    }
    // Keyed on the view model, so loading runs once per instance rather than on every
    // recomposition.
    LaunchedEffect(vm) {
        vm.owned.load()
    }
    val owned by vm.owned.state.collectAsState()
    // Holds the pending action as a target and an optional plan slug, such as "plan" to a slug or
    // "flex" to null; null means no dialog is shown.
    var confirm by remember { mutableStateOf<Pair<String, String?>?>(null) }

    HostingCard(
        title = CloudBillingStrings.planCard(),
        icon = Icons.Outlined.Upgrade,
    ) {
        Text(CloudBillingStrings.currentPlan(server.tierBadge ?: server.billingType), style = MaterialTheme.typography.bodyLarge)
        LoadView(owned, { vm.owned.reload() }) { list ->
            val free = list.filter { it.available && it.owned }
            if (free.isEmpty()) Text(CloudBillingStrings.buyPlanFirst(), style = MaterialTheme.typography.bodySmall)
            free.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${p.name} · ${Formatters.memoryMb(p.ramMb)}", modifier = Modifier.weight(1f))
                    TextButton(onClick = { confirm = "plan" to p.slug }) { Text(CloudBillingStrings.moveToPlan(p.name)) }
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { context.navigator.push(CloudOrderDestination) }) { Text(CloudBillingStrings.buyNewPlan()) }
            // The flexible-minute option is hidden when the server is already billed per minute.
            if (server.billingType != "per_minute") {
                OutlinedButton(onClick = { confirm = "flex" to null }) { Text(CloudBillingStrings.switchToFlexibleMinute()) }
            }
            if (server.paid) OutlinedButton(onClick = { confirm = "free" to null }) { Text("Volver a gratis…") }
        }
        if (server.paid) {
            HorizontalDivider()
            Text(CloudBillingStrings.expand(), style = MaterialTheme.typography.titleSmall)
            Text(CloudBillingStrings.expandHint(), style = MaterialTheme.typography.bodySmall)
            // These inputs are remembered only while the paid branch is composed, so they start
            // empty again if it leaves and re-enters composition.
            var ram by remember { mutableStateOf("") }
            var cpu by remember { mutableStateOf("") }
            var disk by remember { mutableStateOf("") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Non-digits are dropped and the length is capped, so "12a34567" becomes "12345".
                // CPU keeps at most 3 digits and disk 6, which keeps every value within Int range
                // for toIntOrNull.
                OutlinedTextField(ram, { v -> ram = v.filter(Char::isDigit).take(5) }, label = { Text("RAM (MB)") }, modifier = Modifier.weight(1f), singleLine = true)
                OutlinedTextField(cpu, { v -> cpu = v.filter(Char::isDigit).take(3) }, label = { Text("CPU (cores)") }, modifier = Modifier.weight(1f), singleLine = true)
                OutlinedTextField(disk, { v -> disk = v.filter(Char::isDigit).take(6) }, label = { Text("Disco (GB)") }, modifier = Modifier.weight(1f), singleLine = true)
            }
            // Blank fields count as zero, so ram "", cpu "0", disk "4" enables the button because
            // disk parses to 4.
            val anyPositive = listOf(ram, cpu, disk).any { (it.toIntOrNull() ?: 0) > 0 }
            FilledTonalButton(
                onClick = {
                    scope.launch {
                        // Any field left empty is sent as zero.
                        showResult(
                            services.notifier,
                            vm.expand(ram.toIntOrNull() ?: 0, cpu.toIntOrNull() ?: 0, disk.toIntOrNull() ?: 0),
                        )
                    }
                },
                enabled = anyPositive,
            ) { Text(CloudBillingStrings.expandAction()) }
        }
    }

    // Destructures the pending pair and passes the target and slug to vm.change; the same dialog
    // serves all three targets, and dismissing it clears the pair.
    confirm?.let { (target, slug) ->
        ConfirmDialog(
            title = CloudBillingStrings.changePlanTitle(),
            message = CloudBillingStrings.changePlanBody(),
            confirm = CloudBillingStrings.changePlan(),
            onConfirm = {
                scope.launch { showResult(services.notifier, vm.change(target, slug)) }
            },
            onDismiss = { confirm = null },
        )
    }
}
