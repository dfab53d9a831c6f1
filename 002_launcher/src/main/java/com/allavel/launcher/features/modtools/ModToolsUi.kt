/*
 * Connects the mod tool services to the Compose shell. ModToolsEffects starts the update watcher
 * and turns its open requests into navigation to an instance's content tab. It also shows the
 * pre-launch dialog for the pending check and sends that dialog's search action to a prefilled
 * Modrinth search. Both badges get their counts from UpdateWatcher.pending, fed with the instance,
 * its watcher result and its content snapshot, and both render nothing while the update
 * notifications beta flag is off. The settings card reads and writes the shared mod tools state
 * and can start a single update run.
 */
package com.allavel.launcher.features.modtools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.curseforge.curseforge
import com.allavel.launcher.features.discover.InstanceDiscoverDestination
import com.allavel.launcher.features.discover.discover
import com.allavel.launcher.features.discover.modrinth.SearchQuery
import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.features.modtools.check.PreLaunchDialog
import com.allavel.launcher.features.modtools.updates.UpdateWatcher
import com.allavel.launcher.features.settings.LabeledRow
import com.allavel.launcher.features.settings.SettingsCard
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import com.allavel.launcher.ui.theme.focusRing
import kotlinx.coroutines.launch

/**
 * Every navigation in this file passes this tab key to InstanceDestination, so each update-related
 * jump lands on the instance's content tab.
 */
private const val CONTENT_TAB = "content"

/**
 * Hosts the shell-level mod tool effects: starts the update watcher,
 * opens instances the watcher asks for, and shows the pre-launch dialog.
 */
@Composable
fun ModToolsEffects(context: FeatureContext) {
    val tools = context.services.modTools
    // Because the effect is keyed on Unit, start() runs once per entry into composition rather
    // than on every recomposition.
    LaunchedEffect(Unit) { tools.updates.start() }
    // This is a separate effect because collect suspends while the flow is open, and it would
    // block any code placed after it in the same coroutine.
    LaunchedEffect(Unit) {
        tools.updates.openRequests.collect { instanceId ->
            context.navigator.push(InstanceDestination(instanceId, CONTENT_TAB))
        }
    }

    val pending by tools.preLaunch.pending.collectAsState()
    val instances by context.services.instances.state.collectAsState()
    // With no pending check the function returns here, so nothing below is emitted.
    val check = pending ?: return
    // The instance is looked up in the live instance list, so a check for an instance deleted in
    // the meantime is caught here rather than shown.
    val instance = instances.instances.firstOrNull { it.id == check.instanceId }
    if (instance == null) {
        // The instance vanished mid-check: drop the prompt.
        LaunchedEffect(check) { tools.preLaunch.dismiss() }
        return
    }

    // key discards the dialog's remembered state when a check for a different instance replaces
    // this one, so nothing carries over between instances.
    key(check.instanceId) {
        PreLaunchDialog(
            services = context.services,
            check = check,
            instance = instance,
            onSearch = { modId -> searchModrinth(context, instance, modId) },
        )
    }
}

/** Opens the Modrinth search for [instance], prefilled with [modId]. */
private fun searchModrinth(context: FeatureContext, instance: Instance, modId: String) {
    // The discover model, the allSources flag and the CurseForge provider choice all use this one
    // per-instance key, so they describe the same search context.
    val sourceKey = "instance:${instance.id}"
    // The prompt is dismissed before navigating, so the dialog does not stay pending behind the
    // search screen.
    context.services.modTools.preLaunch.dismiss()
    // For this key, allSources is set to false and the provider is pinned to MODRINTH.
    context.services.modTools.allSources[sourceKey] = false
    context.services.curseforge.sources[sourceKey] = ContentProvider.MODRINTH
    val model = context.services.discover.searchModel(sourceKey) {
        SearchQuery.forInstance(instance, ProjectType.MOD)
    }
    // The type and text are applied after searchModel returns, so a model that already exists for
    // this key is also switched to mods and given the mod id.
    model.setType(ProjectType.MOD)
    model.onTextChange(modId)
    // Navigation happens last, after the model is fully prepared.
    context.navigator.push(InstanceDiscoverDestination(instance.id, ProjectType.MOD))
}

/** Number of updates pending for [instance], or 0 while update notifications are off. */
@Composable
fun rememberPendingUpdates(context: FeatureContext, instance: Instance): Int {
    val betaOn = rememberBeta(BetaFeature.UPDATE_NOTIFICATIONS)
    // Returning here means no state flows are collected while the feature is off.
    if (!betaOn) return 0
    val results by context.services.modTools.updates.results
        .collectAsState()
    val snapshots by context.services.content.snapshots
        .collectAsState()
    // The map lookups return null for an instance with no watcher result or snapshot yet, and
    // those nulls are passed straight to pending.
    return UpdateWatcher.pending(
        instance,
        results.instances[instance.id],
        snapshots[instance.id],
    )
}

/**
 * The "N updates" pill for an instance, opening its content tab. Renders
 * nothing until the feature is on and there is something to tell.
 */
@Composable
fun UpdatesBadge(context: FeatureContext, instance: Instance, modifier: Modifier = Modifier) {
    val pending = rememberPendingUpdates(context, instance)
    // A count of zero or less renders nothing.
    if (pending <= 0) return
    // The singular string is used only for exactly one update; for example, 3 becomes
    // updatesBadge(3).
    val text = if (pending == 1) ModToolsStrings.updatesOne()
    else ModToolsStrings.updatesBadge(pending)
    UpdatesPill(text = text, modifier = modifier) {
        context.navigator.push(InstanceDestination(instance.id, CONTENT_TAB))
    }
}

/**
 * Aggregate pill: the total across every instance, jumping to the
 * instance with the most waiting.
 */
@Composable
fun HomeUpdatesBadge(context: FeatureContext, modifier: Modifier = Modifier) {
    val betaOn = rememberBeta(BetaFeature.UPDATE_NOTIFICATIONS)
    if (!betaOn) return
    val results by context.services.modTools.updates.results
        .collectAsState()
    val snapshots by context.services.content.snapshots
        .collectAsState()
    val instances by context.services.instances.state
        .collectAsState()

    // This maps each instance id to its pending count and then drops zeros. For example, A=2, B=0,
    // C=5 gives {A=2, C=5} and a total of 7.
    val perInstance = instances.instances.associate { instance ->
        instance.id to UpdateWatcher.pending(
            instance,
            results.instances[instance.id],
            snapshots[instance.id],
        )
    }.filterValues { it > 0 }
    val total = perInstance.values.sum()
    if (total <= 0) return
    val text = if (total == 1) ModToolsStrings.updatesOne()
    else ModToolsStrings.updatesBadge(total)
    UpdatesPill(text = text, modifier = modifier) {
        // The map is non-empty whenever the pill is shown, so maxBy cannot fail. On a tie it picks
        // the first entry in instance order; in the example above it picks C.
        val instanceId = perInstance.maxBy { it.value }.key
        context.navigator.push(InstanceDestination(instanceId, CONTENT_TAB))
    }
}

@Composable
private fun UpdatesPill(text: String, modifier: Modifier, onClick: () -> Unit) {
    // Passing onClick to Surface makes the whole pill clickable, and the focus ring uses the same
    // small shape so the outline matches.
    Surface(
        onClick = onClick,
        modifier = modifier.focusRing(MaterialTheme.shapes.small),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.extended.accentContainer,
        contentColor = MaterialTheme.extended.onAccentContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null because the text beside the icon already carries the
            // meaning.
            Icon(Icons.Outlined.Update, null, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            Text(text, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * The Mods card in Settings. Renders nothing while both sub-features are
 * hidden; with exactly one on, the other's row disappears with it.
 */
@Composable
fun ModToolsSettingsSection(context: FeatureContext) {
    val updatesOn = rememberBeta(BetaFeature.UPDATE_NOTIFICATIONS)
    val checkOn = rememberBeta(BetaFeature.PRE_LAUNCH_CHECK)
    // When both flags are off the whole card is hidden; otherwise each block below checks its own
    // flag.
    if (!updatesOn && !checkOn) return

    val tools = context.services.modTools
    val state by tools.state.state.collectAsState()
    val results by tools.updates.results.collectAsState()
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    // This flag survives recomposition and disables the button while a manual run is in progress.
    val checkingNow = remember { mutableStateOf(false) }

    SettingsCard(title = ModToolsStrings.modsCard(), icon = Icons.Outlined.Build) {
        if (updatesOn) {
            LabeledRow(
                title = ModToolsStrings.updatesSetting(),
                description = ModToolsStrings.updatesSettingHint(),
            ) {
                Switch(
                    checked = state.backgroundUpdateChecks,
                    onCheckedChange = { v ->
                        tools.state.update { it.copy(backgroundUpdateChecks = v) }
                    },
                )
            }
            // A lastRun of 0 or less is passed to relativeTime as null instead of as a timestamp.
            val last = results.lastRun
            LabeledRow(
                title = ModToolsStrings.updatesLastRun(
                    if (last > 0) Formatters.relativeTime(last, language)
                    else Formatters.relativeTime(null, language),
                ),
            ) {
                OutlinedButton(
                    enabled = !checkingNow.value,
                    onClick = {
                        checkingNow.value = true
                        scope.launch {
                            // The finally block re-enables the button even if runOnce throws or
                            // the scope is cancelled.
                            try {
                                tools.updates.runOnce(notify = true)
                            } finally {
                                checkingNow.value = false
                            }
                        }
                    },
                ) { Text(ModToolsStrings.checkNow()) }
            }
        }
        if (checkOn) {
            val skipped = state.skipPreLaunch
            LabeledRow(
                title = ModToolsStrings.checkSetting(),
                description = ModToolsStrings.checkSettingHint(),
            ) {
                // The button appears only when at least one entry is skipped, shows the count (for
                // example, 3), and clears the whole set at once.
                if (skipped.isNotEmpty()) {
                    OutlinedButton(
                        onClick = { tools.state.update { it.copy(skipPreLaunch = emptySet()) } },
                    ) { Text(ModToolsStrings.checkAgain(skipped.size)) }
                }
            }
        }
    }
}
