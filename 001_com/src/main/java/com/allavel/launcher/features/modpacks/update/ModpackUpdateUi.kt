/*
 * Shows a modpack instance's installed version and update state in a banner, and leads the user
 * through choosing and confirming a pack update. ModpackUpdateBanner reads check results from the
 * `checks` flow of ModpackUpdates and the instance's running task. It holds two pieces of state:
 * `picking` opens PackVersionDialog, and `dialog` holds the target version for PackUpdateDialog.
 * Choosing a version in the picker closes the picker and sets that target, so control runs from
 * the banner to the picker to the confirmation. The confirmation either calls `update` directly or
 * hands the update to the test lab, and it loads changelogs through `loadChangelogs`.
 */
package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.content.VersionChangelog
import com.allavel.launcher.instances.Instance
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ReleaseChannel
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.discover.content.LoadedChangelogs
import com.allavel.launcher.features.testlab.TestBeforeApplyingOption
import com.allavel.launcher.features.testlab.rememberSafeUpdateChoice
import com.allavel.launcher.features.testlab.testLab
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.RadioCard
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import kotlinx.coroutines.launch

/** Re-checks for updates of [instance] as a forced check. */
internal suspend fun ModpackUpdates.checkUpdate(instance: Instance) {
    // Passes `true` as the second argument of `check`, while the banner's own automatic and retry
    // checks use the one-argument form.
    check(instance, true)
}

/** Loads the changelogs for [target] from the versions known to [check]. */
internal suspend fun ModpackUpdates.loadChangelogs(
    instance: Instance,
    check: PackCheck.Loaded,
    target: PackVersion,
): List<VersionChangelog> = changelogs(instance, check.versions, target)

/**
 * Banner for a modpack instance: shows the installed pack version, the
 * state of the update check, and actions to retry the check, switch to
 * another version or update. Updating goes through a confirmation dialog
 * first ([PackUpdateDialog]).
 */
@Composable
fun ModpackUpdateBanner(
    context: FeatureContext,
    instance: Instance,
) {
    // Instances without a modpack render no banner at all; the early return comes before any state
    // is remembered.
    val modpack = instance.modpack ?: return
    val updates = context.services.modpackUpdates
    // The collected map is keyed by instance id and holds one check result per instance, so any
    // change to it recomposes the banner.
    val checks by updates.checks.collectAsState()
    // The task is looked up by `ModpackUpdates.taskKey(instance.id)`. While it is non-null, the
    // status line and actions are replaced by a progress bar.
    val task by context.services.tasks.rememberTask(ModpackUpdates.taskKey(instance.id))
    val scope = rememberCoroutineScope()
    // Target version for [PackUpdateDialog], set by the Update button or
    // the version picker.
    var dialog by remember(instance.id) { mutableStateOf<PackVersion?>(null) }
    // Both `dialog` and `picking` are remembered per `instance.id`, so showing the banner for
    // another instance starts with both dialogs closed.
    var picking by remember(instance.id) { mutableStateOf(false) }

    // Checks automatically whenever no task is running for this instance.
    LaunchedEffect(instance.id, modpack.versionId, task == null) {
        // `task == null` is one of the effect keys, so the effect restarts when a task starts or
        // ends, but it only checks once no task is running. It also reruns when `versionId`
        // changes. For example, an update finishes, the key flips from false to true, and a new
        // check runs against the newly installed version.
        if (task == null) updates.check(instance)
    }
    // Ignore a check result that was made for another pack version.
    val check = checks[instance.id]?.takeIf { it.versionId == modpack.versionId }
    // `loaded` is null for both a failed and a missing check, which hides the Versions and Update
    // buttons and keeps both dialogs from showing.
    val loaded = check as? PackCheck.Loaded

    Surface(
        color = MaterialTheme.colorScheme.surfaceContainer,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.Inventory2,
                    null,
                    Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(10.dp))
                // The weight lets the title and status take the leftover width, so the action
                // buttons stay at the row's end.
                Column(Modifier.weight(1f)) {
                    // A blank title falls back to the generic modpack label, and a blank version
                    // number falls back to the raw version id.
                    Text(
                        text = ModpackUpdateStrings.installedFrom(
                            modpack.title.ifBlank { ModpackUpdateStrings.modpack() },
                            modpack.versionNumber.ifBlank { modpack.versionId },
                        ),
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    val latest = loaded?.latest
                    // The order of the branches matters: a running task wins, then a missing
                    // result, then a failure, then a newer version. A loaded check whose `latest`
                    // is null lands in the final up-to-date branch.
                    when {
                        // A running task shows its own progress below.
                        task != null -> Unit
                        check == null ->
                            Text(
                                ModpackUpdateStrings.checking(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        // The error message is cut to two lines so a long failure text cannot
                        // stretch the banner.
                        check is PackCheck.Failed ->
                            Text(
                                ModpackUpdateStrings.checkFailed(check.error.text()),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        latest != null ->
                            Text(
                                ModpackUpdateStrings.updateAvailable(latest.number),
                                color = MaterialTheme.extended.accent,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        else ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Outlined.TaskAlt,
                                    null,
                                    Modifier.size(14.dp),
                                    tint = MaterialTheme.extended.accent,
                                )
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    ModpackUpdateStrings.upToDate(),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                    }
                }
                // No actions are offered while a task runs, so a retry or a second update cannot
                // be started on top of it.
                if (task == null) {
                    if (check is PackCheck.Failed) {
                        // Retry appears only for a failed check. It launches `check` in the
                        // composition's coroutine scope, which is cancelled if the banner leaves
                        // composition.
                        TooltipIconButton(
                            Icons.Outlined.Refresh,
                            CommonStrings.retry(),
                            onClick = { scope.launch { updates.check(instance) } },
                        )
                    }
                    // A loaded check always offers a version switch, plus
                    // an Update button when a newer version exists.
                    if (loaded != null) {
                        TextButton(onClick = { picking = true }) {
                            Text(ModpackUpdateStrings.versions())
                        }
                        // The Update button appears only when `latest` is non-null, and it opens
                        // the confirmation with that newest version as the target.
                        loaded.latest?.let { newer ->
                            Spacer(Modifier.width(6.dp))
                            AccentButton(
                                text = ModpackUpdateStrings.update(),
                                onClick = { dialog = newer },
                                icon = Icons.Outlined.SystemUpdateAlt,
                            )
                        }
                    }
                }
            }
            // The task's fraction and optional stage feed the progress bar shown under the row.
            task?.let { t ->
                LabeledProgress(
                    title = t.title.text(),
                    fraction = t.fraction,
                    modifier = Modifier.padding(top = 6.dp),
                    stage = t.stage?.text(),
                )
            }
        }
    }

    // The picker needs a loaded result as well as `picking`. If a recheck replaces the result with
    // a non-loaded one, the picker is hidden but `picking` stays true, so it returns once a loaded
    // result arrives.
    if (picking && loaded != null) {
        PackVersionDialog(
            context = context,
            instance = instance,
            check = loaded,
            onPick = { target ->
                picking = false
                dialog = target
            },
            onDismiss = { picking = false },
        )
    }

    // The confirmation needs both a target and a loaded check, and dismissing it clears the
    // target. A target set from the picker or the Update button survives later rechecks.
    dialog?.let { target ->
        loaded?.let { c ->
            PackUpdateDialog(
                context = context,
                instance = instance,
                check = c,
                target = target,
                onDismiss = { dialog = null },
            )
        }
    }
}

/**
 * Picks a pack version to switch to, as a radio list with game version,
 * release channel and publish date. The installed version is marked but
 * cannot be selected.
 */
@Composable
private fun PackVersionDialog(
    context: FeatureContext,
    instance: Instance,
    check: PackCheck.Loaded,
    onPick: (PackVersion) -> Unit,
    onDismiss: () -> Unit,
) {
    val language = LocalLanguage.current
    // With no modpack, `current` is null, so no row is marked as installed and every row can be
    // selected.
    val current = instance.modpack?.versionId
    // Preselect the first listed version that isn't the installed one.
    var selected by remember { mutableStateOf(check.versions.firstOrNull { it.id != current }) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { selected?.let(onPick) }, enabled = selected != null) {
                Text(ModpackUpdateStrings.update())
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
        icon = { Icon(Icons.Outlined.Inventory2, null) },
        title = { Text(ModpackUpdateStrings.chooseVersion()) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 360.dp, max = 560.dp).heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // An empty list shows a note instead, since the loop below draws nothing.
                if (check.versions.isEmpty()) {
                    Text(ModpackUpdateStrings.noVersions())
                }
                check.versions.forEach { version ->
                    val versionSelected = selected?.id == version.id
                    RadioCard(
                        selected = versionSelected,
                        onClick = {
                            if (version.id != current) {
                                selected = version
                            }
                        },
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        content = {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    version.number,
                                    style = MaterialTheme.typography.titleSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // For example, game versions ["1.20.1", "1.20.4"], channel BETA
                                // and a publish time give "Minecraft 1.20.1  ·  <beta label>  ·
                                // <relative time>". Only the first game version is shown, a
                                // release-channel version adds no channel text, and missing parts
                                // are dropped without leaving extra separators.
                                val details = listOfNotNull(
                                    version.gameVersions.firstOrNull()?.let { "Minecraft $it" },
                                    when (version.channel) {
                                        ReleaseChannel.BETA -> DiscoverStrings.beta()
                                        ReleaseChannel.ALPHA -> DiscoverStrings.alpha()
                                        else -> null
                                    },
                                    version.published?.let { Formatters.relativeTime(it, language) },
                                ).joinToString("  ·  ")
                                Text(
                                    text = details,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                )
                            }
                            when {
                                // If the installed version is also the latest, only the "current"
                                // label shows, because this branch is checked first.
                                version.id == current ->
                                    Text(
                                        ModpackUpdateStrings.current(),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                version.id == check.latest?.id ->
                                    Text(
                                        ModpackUpdateStrings.latest(),
                                        color = MaterialTheme.extended.accent,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                            }
                        },
                    )
                }
            }
        },
    )
}

/**
 * Confirms updating or switching the instance's pack to [target], with a
 * note on the Minecraft version, the changelogs, and an option to test the
 * update before applying it.
 */
@Composable
fun PackUpdateDialog(
    context: FeatureContext,
    instance: Instance,
    check: PackCheck.Loaded,
    target: PackVersion,
    onDismiss: () -> Unit,
) {
    val updates = context.services.modpackUpdates
    // With no modpack on the instance the dialog draws nothing, because the origin version is
    // needed for the comparison and the from-to line.
    val origin = instance.modpack ?: return
    // Versions are listed newest first, so a lower index is newer; an
    // unknown installed version also counts as moving forward.
    val currentIndex = check.versions.indexOfFirst { it.id == origin.versionId }
    val targetIndex = check.versions.indexOfFirst { it.id == target.id }
    // For example, with versions [v3, v2, v1] and v2 installed (index 1): target v3 (index 0)
    // counts as forward and reads "Update to", while target v1 (index 2) reads "Switch to". A
    // target missing from the list has index -1 and also counts as forward.
    val forward = currentIndex < 0 || targetIndex < currentIndex
    // Testing first only takes effect while safe updates are on.
    val safeOn = rememberSafeUpdateChoice()
    // The test option resets to unchecked whenever the target version changes.
    var testFirst by remember(target.id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AccentButton(
                text = if (forward) ModpackUpdateStrings.updateTo(target.number) else ModpackUpdateStrings.switchTo(target.number),
                onClick = {
                    if (testFirst && safeOn) {
                        // Report a failure instead of throwing from the
                        // click handler.
                        runCatching { context.services.testLab.safeModpackUpdate(instance, target) }
                            .onFailure { e -> context.services.notifier.error(e.toUiText()) }
                    } else {
                        // Also taken when the test option is checked but safe updates are off.
                        updates.update(instance, target)
                    }
                    onDismiss()
                },
                icon = Icons.Outlined.SystemUpdateAlt,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
        icon = { Icon(Icons.Outlined.SystemUpdateAlt, null) },
        title = { Text(if (forward) ModpackUpdateStrings.updateTo(target.number) else ModpackUpdateStrings.switchTo(target.number)) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 360.dp, max = 640.dp).heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = ModpackUpdateStrings.fromTo(
                        origin.versionNumber.ifBlank { origin.versionId },
                        target.number,
                    ),
                    style = MaterialTheme.typography.titleSmall,
                )
                // The warning shows only when the target lists game versions and the instance's
                // Minecraft version is not among them, and it names the first listed one. A target
                // with no listed game versions gets no warning.
                if (target.gameVersions.isNotEmpty() && instance.minecraftVersion !in target.gameVersions) {
                    IconNote(
                        icon = Icons.Outlined.Warning,
                        text = ModpackUpdateStrings.otherMinecraft(target.gameVersions.first()),
                    )
                }
                Text(
                    text = ModpackUpdateStrings.keepsYourChanges(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                TestBeforeApplyingOption(
                    checked = testFirst,
                    onCheckedChange = { testFirst = it },
                )
                Text(ModpackUpdateStrings.changelogs(), style = MaterialTheme.typography.labelLarge)
                // The changelogs are keyed by the pair of instance id and target id. Loading goes
                // through `loadChangelogs`, which passes the check's full version list and the
                // target to `changelogs`.
                LoadedChangelogs(
                    versionsKey = instance.id to target.id,
                    load = { updates.loadChangelogs(instance, check, target) },
                )
            }
        },
    )
}
