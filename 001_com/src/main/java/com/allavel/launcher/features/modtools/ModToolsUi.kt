package com.allavel.launcher.features.modtools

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
 * This tab id is used by every badge and open request that navigates to an instance.
 */
private const val CONTENT_TAB = "content"

/**
 * The Settings "Mods" card: the background-check toggle, a last-run line with
 * a check button, and a reset for mods skipped by the pre-launch check.
 */
@Composable
fun ModToolsSettingsSection(context: FeatureContext) {
    val updatesOn = rememberBeta(BetaFeature.UPDATE_NOTIFICATIONS)
    val checkOn = rememberBeta(BetaFeature.PRE_LAUNCH_CHECK)
    // Neither beta feature enabled → no card at all.
    if (!updatesOn && !checkOn) return
    val services = context.services
    val tools = services.modTools
    val settings by tools.state.state.collectAsState()
    val results by tools.updates.results.collectAsState()
    val locale = LocalLanguage.current
    val scope = rememberCoroutineScope()
    // The flag lives only as long as this composition. Leaving the screen discards it.
    val checking = remember { mutableStateOf(false) }

    SettingsCard(ModToolsStrings.modsCard(), Icons.Outlined.Build) {
        if (updatesOn) {
            LabeledRow(ModToolsStrings.updatesSetting(), ModToolsStrings.updatesSettingHint()) {
                Switch(
                    checked = settings.backgroundUpdateChecks,
                    onCheckedChange = { on -> tools.state.update { it.copy(backgroundUpdateChecks = on) } },
                )
            }
            LabeledRow(
                ModToolsStrings.updatesLastRun(
                    if (results.lastRun > 0) Formatters.relativeTime(results.lastRun, locale)
                    else Formatters.relativeTime(null, locale),
                ),
            ) {
                // Disabled while a run is in flight, so repeated clicks cannot start overlapping
                // checks.
                OutlinedButton(
                    enabled = !checking.value,
                    onClick = {
                        checking.value = true
                        scope.launch {
                            // finally clears the flag even when runOnce throws or the scope is
                            // cancelled, so the button never stays disabled.
                            try {
                                UpdateCheckRunner.runOnce(tools.updates, token = null)
                            } finally {
                                checking.value = false
                            }
                        }
                    },
                ) { Text(ModToolsStrings.checkNow()) }
            }
        }
        if (checkOn) {
            val skipped = settings.skipPreLaunch
            LabeledRow(ModToolsStrings.checkSetting(), ModToolsStrings.checkSettingHint()) {
                // The reset button only appears when at least one mod is being skipped.
                if (skipped.isNotEmpty()) {
                    OutlinedButton(onClick = {
                        // "Check again" clears the skip set.
                        tools.state.update {
                            it.copy(skipPreLaunch = emptySet())
                        }
                    }) { Text(ModToolsStrings.checkAgain(skipped.size)) }
                }
            }
        }
    }
}

// region: update badges

/** The pending-update badge of one instance; opens its content tab. */
@Composable
fun UpdatesBadge(context: FeatureContext, instance: Instance, modifier: Modifier = Modifier) {
    // Is 0 while update notifications are off, which hides the badge.
    val count = rememberPendingUpdates(context, instance)
    if (count <= 0) return
    // Exactly one update uses the singular string. Any other positive count uses the counted form.
    val text = if (count == 1) ModToolsStrings.updatesOne() else ModToolsStrings.updatesBadge(count)
    UpdatesPill(
        text,
        modifier,
        onClick = { context.navigator.push(InstanceDestination(instance.id, CONTENT_TAB)) },
    )
}

/** Pending updates summed over all instances; opens the instance with the most. */
@Composable
fun HomeUpdatesBadge(context: FeatureContext, modifier: Modifier = Modifier) {
    if (!rememberBeta(BetaFeature.UPDATE_NOTIFICATIONS)) return
    val results by context.services.modTools.updates.results.collectAsState()
    val store by context.services.content.snapshots.collectAsState()
    val instances by context.services.instances.state.collectAsState()
    val counts = instances.instances
        .associate { it.id to UpdateWatcher.pending(it, results.instances[it.id], store[it.id]) }
        .filterValues { it > 0 }
    val total = counts.values.sum()
    if (total <= 0) return
    val text = if (total == 1) ModToolsStrings.updatesOne() else ModToolsStrings.updatesBadge(total)
    // counts holds only entries above zero and total is positive here, so counts is never empty
    // and maxBy cannot throw. On a tie, maxBy picks the first maximal entry in instance order.
    UpdatesPill(
        text,
        modifier,
        onClick = {
            context.navigator.push(InstanceDestination(counts.maxBy { it.value }.key, CONTENT_TAB))
        },
    )
}

/** Pending-update count for one instance; 0 while update notifications are off. */
@Composable
fun rememberPendingUpdates(context: FeatureContext, instance: Instance): Int {
    val gated = rememberBeta(BetaFeature.UPDATE_NOTIFICATIONS)
    // Returns before collecting anything, so no flow is observed while the feature is off.
    if (!gated) return 0
    val results by context.services.modTools.updates.results.collectAsState()
    val store by context.services.content.snapshots.collectAsState()
    return UpdateWatcher.pending(instance, results.instances[instance.id], store[instance.id])
}

@Composable
private fun UpdatesPill(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.focusRing(MaterialTheme.shapes.small),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.extended.accentContainer,
        contentColor = MaterialTheme.extended.onAccentContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Update, null, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            Text(
                text,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

// endregion

/** Starts the update watcher, follows its open requests and shows the pending pre-launch check. */
@Composable
fun ModToolsEffects(context: FeatureContext) {
    val tools = context.services.modTools
    // Both effects are keyed on Unit, so they start once when this enters composition and are not
    // restarted on recomposition. They sit above the early return below; placed after it, they
    // would leave composition whenever no check is pending, which would cancel the open-request
    // collection.
    LaunchedEffect(Unit) { tools.updates.start() }
    LaunchedEffect(Unit) {
        tools.updates.openRequests.collect { instanceId ->
            context.navigator.push(InstanceDestination(instanceId, CONTENT_TAB))
        }
    }
    val pending by tools.preLaunch.pending.collectAsState()
    val instances by context.services.instances.state.collectAsState()
    val check = pending ?: return
    val instance = instances.instances.firstOrNull { it.id == check.instanceId }
    // Keyed on check, so dismiss runs once for each check that names a missing instance.
    if (instance == null) {
        // The instance is gone: drop its check.
        LaunchedEffect(check) { tools.preLaunch.dismiss() }
    } else {
        // Keying on the instance id gives each instance's check fresh dialog state instead of
        // reusing what was remembered for a previous instance.
        key(check.instanceId) {
            PreLaunchDialog(
                context.services,
                check,
                instance,
                { modId -> searchModrinth(context, instance, modId) },
            )
        }
    }
}

/** Closes the pending check and opens the instance's Modrinth search for [modId]. */
private fun searchModrinth(context: FeatureContext, instance: Instance, modId: String) {
    // The same key addresses the source toggle, the provider choice and the search model, so all
    // three act on this instance's search.
    val key = "instance:${instance.id}"
    val services = context.services
    // The pending check is dismissed first, so the dialog is gone before the search opens.
    services.modTools.preLaunch.dismiss()
    // Turns off allSources for this key and pins its provider to Modrinth, so the search uses
    // Modrinth only.
    services.modTools.allSources[key] = false
    services.curseforge.sources[key] = ContentProvider.MODRINTH
    val model = services.discover.searchModel(key) { SearchQuery.forInstance(instance, ProjectType.MOD) }
    // Type and text are set explicitly rather than relying only on the initial query built in the
    // lambda.
    model.type = ProjectType.MOD
    model.onTextChange(modId)
    context.navigator.push(InstanceDiscoverDestination(instance.id, ProjectType.MOD))
}
