/*
 * Shows one cloud server as a page: it resolves the server's backends and shows a "server gone"
 * banner if that fails, or else opens the full panel. The panel builds a ServerViewModel and a
 * ServerTabModels set, both remembered per destination key. AutoRefresh drives the view model's
 * polling, and its state flows feed the header, the status pill, the power buttons, the lifecycle
 * progress bar and the tab strip. Power, wake and hibernate actions run in the screen's coroutine
 * scope, and their results go to the notifier. Kill and Sleep first set a flag that opens a
 * confirmation dialog.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.i18n.invoke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Panel-only backends get a filtered list; every other server gets all entries. Filtering the enum
 * entries keeps their declaration order, so the order of PANEL_TABS never affects the strip.
 */
fun visibleTabs(backends: ServerBackends): List<CloudServerTab> =
    if (backends.panelOnly) CloudServerTab.entries.filter { it in PANEL_TABS } else CloudServerTab.entries

/**
 * Ten tabs offered to panel-only servers; ACTIVITY, ENZICA, WORLDS, ADDONS and MEMBERS are left
 * out.
 */
private val PANEL_TABS = setOf(
    CloudServerTab.OVERVIEW, CloudServerTab.CONSOLE, CloudServerTab.PLAYERS, CloudServerTab.FILES,
    CloudServerTab.BACKUPS, CloudServerTab.DATABASES, CloudServerTab.NETWORK, CloudServerTab.STARTUP,
    CloudServerTab.SCHEDULES, CloudServerTab.SETTINGS,
)

/**
 * Public entry point; it only checks that backends resolve, then hands them to the private
 * overload below.
 */
@Composable
internal fun CloudServerScreen(context: FeatureContext, dest: CloudServerDestination) {
    // Resolve the server's backends; a failure leaves them null.
    val manage = context.services.hosting.manage
    // Re-resolved whenever the destination's key changes.
    val backends = remember(dest.key) { runCatching { manage.backendsFor(dest.panelOnly) }.getOrNull() }
    if (backends == null) {
        // No backends for this server: say it is gone instead of opening a panel.
        HostingPage(context, 1200.dp) {
            ScreenHeader(dest.name, subtitle = null, navigator = context.navigator)
            ErrorBanner(HostingStrings.serverGone())
        }
        return
    }
    // From here on backends is non-null, so the panel code never has to handle a missing backend.
    CloudServerScreen(context, dest, backends)
}

@Composable
private fun CloudServerScreen(
    context: FeatureContext,
    dest: CloudServerDestination,
    backends: ServerBackends,
) {
    // Values read off the destination, used to key the view model and to pick the first tab.
    val controlId = dest.controlId
    val initialTab = dest.initialTab
    val manage = context.services.hosting.manage
    // Coroutines launched by the buttons and dialogs belong to this composition's scope.
    val scope = rememberCoroutineScope()
    // Keyed by the destination so that opening another server builds a fresh
    // ViewModel for its controlId.
    val vm = remember(dest.key) {
        // The liveStats lambda captures controlId, so sampleStats always asks about this server.
        ServerViewModel(backends.control, controlId, scope, liveStats = { manage.liveStats(controlId) })
    }
    // Each refresh tick polls the server first and then samples its stats. The interval is passed
    // as a function reference rather than as a fixed value.
    AutoRefresh(vm, vm::pollIntervalMs) { vm.poll(); vm.sampleStats() }

    // These three flows become Compose state, so any change in load, busy or lifecycle recomposes
    // the page.
    val load by vm.server.state.collectAsState()
    val busy by vm.busy.collectAsState()
    val lifecycle by vm.lifecycle.collectAsState()
    // Recomputed only when a different backends instance arrives.
    val tabs = remember(backends) { visibleTabs(backends) }
    // Reset the selected tab when another server is opened; fall back to Overview
    // when the requested tab isn't shown.
    var tab by remember(dest.key) {
        // For example, a panel-only server opened with initialTab = WORLDS opens on OVERVIEW,
        // because WORLDS is not in PANEL_TABS.
        mutableStateOf(if (initialTab in tabs) initialTab else CloudServerTab.OVERVIEW)
    }
    val services = context.services
    // The flags only control whether the confirmation dialogs at the end of this function are
    // shown.
    var confirmKill by remember { mutableStateOf(false) }
    var confirmSleep by remember { mutableStateOf(false) }

    // The job waits for vm.power to finish and then passes its result to showResult.
    fun power(signal: PowerSignal): Job =
        scope.launch { showResult(services.notifier, vm.power(signal)) }

    // Panel-only servers show the destination's name rather than the summary's.
    val server = load.valueOrNull?.let { s -> if (backends.panelOnly) s.copy(name = dest.name) else s }
    // Built the first time a summary is present, from that summary's ref. Later reloads keep the
    // same models until the destination key changes.
    val tabModels = server?.let { remember(dest.key) { ServerTabModels(manage, it.ref, scope, backends) } }

    // Nothing inside this block depends on which tab is selected until the tab strip is drawn.
    HostingPage(context, 1200.dp) {
        // The header shows even while the server loads; refresh reloads the summary.
        ScreenHeader(
            title = server?.name ?: dest.name,
            subtitle = server?.let { listOfNotNull(it.eggName, it.region, it.address).joinToString(" · ") },
            navigator = context.navigator,
            actions = {
                TooltipIconButton(Icons.Outlined.Refresh, CloudStrings.refresh(), { vm.server.reload() })
            },
        )
        // Until a summary arrives, LoadView shows the load state with a retry that reloads the
        // summary. There is no content to show yet, so the content lambda is empty.
        if (server == null) {
            LoadView(load, onRetry = { vm.server.reload() }) { }
        } else {
            // Status pill followed by the power controls.
            val look = server.look
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                LookPill(look)
                // No power controls while queued, installing or suspended.
                val transitioning = look == ServerLook.QUEUED ||
                    look == ServerLook.INSTALLING || look == ServerLook.SUSPENDED
                if (!transitioning) {
                    // For a running look other than ONLINE, Stop and Restart still render but stay
                    // disabled. Kill and Sleep need only that no action is busy, and they open
                    // dialogs rather than acting at once.
                    if (look.running) {
                        // Stop and Restart are enabled only once the server is online.
                        OutlinedButton(
                            onClick = { power(PowerSignal.STOP) },
                            enabled = !busy && look == ServerLook.ONLINE,
                        ) {
                            Text(HostingStrings.stop())
                        }
                        OutlinedButton(
                            onClick = { power(PowerSignal.RESTART) },
                            enabled = !busy && look == ServerLook.ONLINE,
                        ) {
                            Text(HostingStrings.restart())
                        }
                        TextButton(onClick = { confirmKill = true }, enabled = !busy) {
                            Text(CloudStrings.kill(), color = MaterialTheme.colorScheme.error)
                        }
                        TextButton(onClick = { confirmSleep = true }, enabled = !busy) {
                            Text(CloudStrings.sleep())
                        }
                    } else if (look == ServerLook.SLEEPING) {
                        AccentButton(
                            CloudStrings.wake(), { scope.launch { showResult(services.notifier, vm.wake()) } },
                            icon = Icons.Outlined.WbSunny, enabled = !busy,
                        )
                    } else if (look == ServerLook.STOPPING) {
                        // While stopping, only Kill is offered.
                        TextButton(onClick = { confirmKill = true }, enabled = !busy) {
                            Text(CloudStrings.kill(), color = MaterialTheme.colorScheme.error)
                        }
                    } else {
                        AccentButton(
                            HostingStrings.start(), { power(PowerSignal.START) },
                            icon = Icons.Outlined.PowerSettingsNew, enabled = !busy,
                        )
                    }
                }
            }
            // Progress of an active lifecycle operation (hibernating, waking, migrating).
            val migration = lifecycle?.takeIf { it.active }
            // A null lifecycle or an inactive one shows no progress row.
            if (migration != null) {
                // Any action string other than "waking" or "hibernating" is labelled as migrating.
                val phase = when (migration.action) {
                    "waking" -> CloudStrings.actionWaking()
                    "hibernating" -> CloudStrings.actionHibernating()
                    else -> CloudStrings.actionMigrating()
                }
                LabeledProgress(
                    label = if (migration.step != null && migration.totalSteps != null) {
                        CloudStrings.lifecycleStep(phase, migration.step, migration.totalSteps)
                    } else {
                        phase
                    },
                    fraction = migration.percentage?.let { it.coerceIn(0, 100) / 100f },
                    detail = migration.queuePosition?.let { CloudStrings.lifecycleQueue(it) } ?: migration.detail,
                )
            }
            // Problem reported for the server's node.
            server.nodeError?.let { ErrorBanner(CloudStrings.nodeProblem(it)) }
            ScrollableTabStrip(
                tabs = tabs.map { StripTab(it.title(), it.icon) },
                selected = tabs.indexOf(tab).coerceAtLeast(0),
                onSelect = { tab = tabs[it] },
            )
            // tabModels is non-null whenever server is, and this branch runs only with a server,
            // so the early exit here only narrows the type.
            val models = tabModels ?: return@HostingPage
            // Overview and Console are built from the view model, backends and controlId; every
            // other tab uses its own model from ServerTabModels.
            when (tab) {
                CloudServerTab.OVERVIEW -> OverviewTab(context, vm, server)
                CloudServerTab.CONSOLE -> ConsoleTab(context, server, backends, controlId)
                CloudServerTab.PLAYERS -> PlayersTab(context, server, models.players)
                CloudServerTab.FILES -> FilesTab(context, server, models.files)
                CloudServerTab.ACTIVITY -> ActivityTab(models.activity)
                CloudServerTab.BACKUPS -> BackupsTab(context, models.backups, server.identifier, backends.panelOnly)
                CloudServerTab.DATABASES -> DatabasesTab(context, models.databases)
                CloudServerTab.NETWORK -> NetworkTab(context, server, models.network)
                CloudServerTab.STARTUP -> StartupTab(context, server, models.startup)
                CloudServerTab.SETTINGS -> SettingsTab(context, server, models.settings)
                CloudServerTab.ENZICA -> EnzicaServerTab(context, models.enzica, models.enzicaChat)
                CloudServerTab.WORLDS -> WorldsTab(context, models.worlds)
                CloudServerTab.ADDONS -> AddonsTab(context, models.addons)
                CloudServerTab.MEMBERS -> MembersTab(context, models.members)
                CloudServerTab.SCHEDULES -> SchedulesTab(context, server, models.schedules)
            }
        }
    }

    // Drawn after the page whenever the flag is set, whichever tab is showing. Confirming sends
    // the KILL power signal.
    if (confirmKill) {
        ConfirmDialog(CloudStrings.killTitle(), CloudStrings.killBody(), CloudStrings.kill(),
            onConfirm = { power(PowerSignal.KILL) },
            onDismiss = { confirmKill = false }, destructive = true)
    }
    // Confirming calls vm.hibernate, which is separate from the power signals.
    if (confirmSleep) {
        ConfirmDialog(CloudStrings.sleepTitle(), CloudStrings.sleepBody(), CloudStrings.sleep(),
            onConfirm = { scope.launch { showResult(services.notifier, vm.hibernate()) } },
            onDismiss = { confirmSleep = false })
    }
}

/** How the server currently stands — the status you read beside its buttons. */
@Composable
fun LookPill(look: ServerLook) = when (look) {
    // Tones: ONLINE is LIVE; starting, stopping, queued and installing are BUSY; SLEEPING and
    // OFFLINE are IDLE; SUSPENDED is BAD. This when is an expression, so any new ServerLook must
    // be mapped here before the code compiles.
    ServerLook.ONLINE -> StatusPill(HostingStrings.statusOnline(), StatusTone.LIVE)
    ServerLook.STARTING -> StatusPill(HostingStrings.statusStarting(), StatusTone.BUSY)
    ServerLook.STOPPING -> StatusPill(HostingStrings.statusStopping(), StatusTone.BUSY)
    ServerLook.SLEEPING -> StatusPill(HostingStrings.statusSleeping(), StatusTone.IDLE)
    ServerLook.QUEUED -> StatusPill(HostingStrings.statusQueued(), StatusTone.BUSY)
    ServerLook.INSTALLING -> StatusPill(HostingStrings.statusInstalling(), StatusTone.BUSY)
    ServerLook.SUSPENDED -> StatusPill(HostingStrings.statusSuspended(), StatusTone.BAD)
    ServerLook.OFFLINE -> StatusPill(HostingStrings.statusOffline(), StatusTone.IDLE)
}
