package com.allavel.launcher.features.cloud.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.CloudStrings
import com.allavel.launcher.features.cloud.ServerBackends
import com.allavel.launcher.features.cloud.api.PowerSignal
import com.allavel.launcher.features.cloud.api.ServerLook
import com.allavel.launcher.features.cloud.files.FilesTab
import com.allavel.launcher.features.cloud.support.EnzicaServerTab
import com.allavel.launcher.features.cloud.ui.AutoRefresh
import com.allavel.launcher.features.cloud.ui.LoadView
import com.allavel.launcher.features.cloud.ui.showResult
import com.allavel.launcher.features.hosting.HostingPage
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.features.hosting.StatusPill
import com.allavel.launcher.features.hosting.StatusTone
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.ScrollableTabStrip
import com.allavel.launcher.ui.components.StripTab
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The tabs a panel-only server offers. */
private val PANEL_TABS = setOf(
    CloudServerTab.OVERVIEW, CloudServerTab.CONSOLE, CloudServerTab.PLAYERS,
    CloudServerTab.FILES, CloudServerTab.BACKUPS, CloudServerTab.DATABASES,
    CloudServerTab.NETWORK, CloudServerTab.STARTUP, CloudServerTab.SCHEDULES, CloudServerTab.SETTINGS,
)

/**
 * The enum order is kept; panel-only servers get only the PANEL_TABS entries.
 */
fun visibleTabs(backends: ServerBackends): List<CloudServerTab> =
    if (backends.panelOnly) CloudServerTab.entries.filter { it in PANEL_TABS } else CloudServerTab.entries

/** Resolves the server's backends; shows a not-found page when they can't be resolved. */
@Composable
internal fun CloudServerScreen(context: FeatureContext, dest: CloudServerDestination) {
    val manage = context.services.hosting.manage
    // Any failure from backendsFor is treated like a missing server. The result is remembered per
    // destination key, so a failed lookup is not retried on recomposition.
    val backends = remember(dest.key) { runCatching { manage.backendsFor(dest.panelOnly) }.getOrNull() }
        ?: run {
            HostingPage(context, 1200.dp) {
                ScreenHeader(dest.name, subtitle = null, navigator = context.navigator)
                ErrorBanner(HostingStrings.serverGone())
            }
            // Leaves the composable early, so the inner screen and its view model are never
            // created for an unresolved server.
            return
        }
    CloudServerScreen(context, dest, backends)
}

@Composable
private fun CloudServerScreen(context: FeatureContext, dest: CloudServerDestination, backends: ServerBackends) {
    val controlId = dest.controlId
    val name = dest.name
    val initialTab = dest.initialTab
    val services = context.services
    val manage = services.hosting.manage
    val scope = rememberCoroutineScope()
    // Live stats are read through the hosting manager.
    val vm = remember(dest.key) { ServerViewModel(backends.control, controlId, scope) { manage.liveStats(controlId) } }
    // Polls at the interval the model asks for.
    AutoRefresh(vm, vm::pollIntervalMs) { vm.poll() }
    val load by vm.server.state.collectAsState()
    val busy by vm.busy.collectAsState()
    val lifecycle by vm.lifecycle.collectAsState()
    val visible = remember(backends) { visibleTabs(backends) }
    // A requested tab that the backends hide, such as ENZICA on a panel-only server, falls back to
    // OVERVIEW.
    var tab by remember(dest.key) { mutableStateOf(if (initialTab in visible) initialTab else CloudServerTab.OVERVIEW) }
    var confirmKill by remember { mutableStateOf(false) }
    var confirmSleep by remember { mutableStateOf(false) }
    // For panel-only servers, ready is cleared to null, so everything below reads it as absent.
    val server = load.valueOrNull?.let { if (backends.panelOnly) it.copy(ready = null) else it }
    // Built once, after the server first loads, and kept for the destination. Until then it is
    // null and no tab content renders.
    val tabs = server?.let { remember(dest.key) { ServerTabModels(manage, it.ref, scope, backends) } }

    HostingPage(context, 1200.dp) {
        ScreenHeader(
            title = server?.name ?: name,
            subtitle = server?.let { listOfNotNull(it.eggName, it.region, it.address).joinToString(" · ") },
            navigator = context.navigator,
            actions = {
                TooltipIconButton(Icons.Outlined.Refresh, CloudStrings.refresh(), { vm.server.reload() })
            },
        )
        val serverView = server
        if (serverView == null) {
            LoadView(load, onRetry = { vm.server.reload() }) { }
        } else {
            val look = serverView.look
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                LookPill(look)
                // Branch order matters. Suspended, queued and installing must be checked before
                // the running check so they never show power controls.
                when {
                    // No power controls while suspended, queued or installing.
                    look == ServerLook.SUSPENDED || look == ServerLook.QUEUED || look == ServerLook.INSTALLING -> Unit
                    look.running -> {
                        // Stop and restart appear for every running look but are enabled only when
                        // it is ONLINE. Kill and sleep stay available whenever the model is not
                        // busy.
                        OutlinedButton(onClick = { scope.powerServer(services, vm, PowerSignal.STOP) }, enabled = !busy && look == ServerLook.ONLINE) {}
                        OutlinedButton(onClick = { scope.powerServer(services, vm, PowerSignal.RESTART) }, enabled = !busy && look == ServerLook.ONLINE) {}
                        TextButton(onClick = { confirmKill = true }, enabled = !busy) {}
                        TextButton(onClick = { confirmSleep = true }, enabled = !busy) {}
                    }
                    look == ServerLook.SLEEPING -> {
                        AccentButton(CloudStrings.wake(), { scope.launch { wakeServer(services, vm) } }, leading = Icons.Outlined.WbSunny, enabled = !busy)
                    }
                    look == ServerLook.STOPPING -> {
                        TextButton(onClick = { confirmKill = true }, enabled = !busy) {}
                    }
                    else -> {
                        // Reached by any look not matched above, such as OFFLINE.
                        AccentButton(HostingStrings.start(), { scope.powerServer(services, vm, PowerSignal.START) }, leading = Icons.Outlined.PowerSettingsNew, enabled = !busy)
                    }
                }
            }
            // The active lifecycle step as a labeled progress bar; a known queue position replaces the detail.
            lifecycle?.takeIf { it.active }?.let { snapshot ->
                val action = when (snapshot.action) {
                    "hibernating" -> CloudStrings.actionHibernating()
                    "waking" -> CloudStrings.actionWaking()
                    else -> CloudStrings.actionMigrating()
                }
                // A step counter is shown only when both the step and the total are known;
                // otherwise just the action name is shown.
                val step = if (snapshot.step != null && snapshot.totalSteps != null) {
                    CloudStrings.lifecycleStep(action, snapshot.step, snapshot.totalSteps)
                } else {
                    action
                }
                // The percentage is clamped before scaling, e.g. 42 gives 0.42 and 130 gives 1.0.
                // A null percentage stays null.
                LabeledProgress(
                    label = step,
                    progress = snapshot.percentage?.coerceIn(0, 100)?.div(100f),
                    detail = snapshot.queuePosition?.let { CloudStrings.lifecycleQueue(it) } ?: snapshot.detail,
                )
            }
            serverView.nodeError?.let { ErrorBanner(CloudStrings.nodeProblem(it)) }

            // indexOf returns -1 when the tab is not visible, so the strip falls back to
            // highlighting the first tab.
            ScrollableTabStrip(tabs = visible.map { StripTab(it.title(), it.icon) }, selected = visible.indexOf(tab).coerceAtLeast(0), onSelect = { tab = visible[it] })
            if (tabs != null) {
                when (tab) {
                    CloudServerTab.OVERVIEW -> OverviewTab(context, vm, serverView)
                    CloudServerTab.CONSOLE -> ConsoleTab(context, serverView, backends, controlId)
                    CloudServerTab.PLAYERS -> PlayersTab(context, serverView, tabs.players)
                    CloudServerTab.FILES -> FilesTab(context, serverView, tabs.files)
                    CloudServerTab.ACTIVITY -> ActivityTab(tabs.activity)
                    CloudServerTab.BACKUPS -> BackupsTab(context, tabs.backups, serverView.identifier, backends.panelOnly)
                    CloudServerTab.DATABASES -> DatabasesTab(context, tabs.databases)
                    CloudServerTab.NETWORK -> NetworkTab(context, serverView, tabs.network)
                    CloudServerTab.STARTUP -> StartupTab(context, serverView, tabs.startup)
                    CloudServerTab.SETTINGS -> SettingsTab(context, serverView, tabs.settings)
                    CloudServerTab.ENZICA -> EnzicaServerTab(context, tabs.enzica, tabs.enzicaChat)
                    CloudServerTab.WORLDS -> WorldsTab(context, tabs.worlds)
                    CloudServerTab.ADDONS -> AddonsTab(context, tabs.addons)
                    CloudServerTab.MEMBERS -> MembersTab(context, tabs.members)
                    CloudServerTab.SCHEDULES -> SchedulesTab(context, serverView, tabs.schedules)
                }
            }
        }
    }
    // Kill always asks for confirmation first, from both the running and the stopping rows.
    if (confirmKill) {
        ConfirmDialog(
            CloudStrings.killTitle(), CloudStrings.killBody(), CloudStrings.kill(),
            onConfirm = { scope.powerServer(services, vm, PowerSignal.KILL) },
            onDismiss = { confirmKill = false },
            destructive = true,
        )
    }
    if (confirmSleep) {
        ConfirmDialog(
            CloudStrings.sleepTitle(), CloudStrings.sleepBody(), CloudStrings.sleep(),
            onConfirm = { scope.launch { sleepServer(services, vm) } },
            onDismiss = { confirmSleep = false },
        )
    }
}

/**
 * The launch returns the Job. Whatever power returns is passed to the notifier, so success and
 * failure alike are reported there.
 */
private fun CoroutineScope.powerServer(services: AppServices, vm: ServerViewModel, signal: PowerSignal) =
    launch { services.notifier.showResult(vm.power(signal)) }

/** A status pill for the server's look. */
@Composable
fun LookPill(look: ServerLook) {
    // This when is exhaustive over ServerLook, so a new look needs a pill here before it compiles.
    when (look) {
        ServerLook.ONLINE -> StatusPill(HostingStrings.statusOnline(), StatusTone.LIVE)
        ServerLook.STARTING -> StatusPill(HostingStrings.statusStarting(), StatusTone.BUSY)
        ServerLook.STOPPING -> StatusPill(HostingStrings.statusStopping(), StatusTone.BUSY)
        ServerLook.SLEEPING -> StatusPill(HostingStrings.statusSleeping(), StatusTone.IDLE)
        ServerLook.QUEUED -> StatusPill(HostingStrings.statusQueued(), StatusTone.BUSY)
        ServerLook.INSTALLING -> StatusPill(HostingStrings.statusInstalling(), StatusTone.BUSY)
        ServerLook.SUSPENDED -> StatusPill(HostingStrings.statusSuspended(), StatusTone.BAD)
        ServerLook.OFFLINE -> StatusPill(HostingStrings.statusOffline(), StatusTone.IDLE)
    }
}
