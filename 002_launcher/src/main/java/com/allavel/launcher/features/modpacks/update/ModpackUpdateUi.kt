package com.allavel.launcher.features.modpacks.update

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.allavel.launcher.instances.Instance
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

@Composable
internal fun ModpackUpdateBanner(context: FeatureContext, instance: Instance) {
    // Instances not installed from a modpack show no banner.
    val origin = instance.modpack ?: return
    val updates = context.services.modpackUpdates
    val checks by updates.checks.collectAsState()
    val task by context.services.tasks.rememberTask(ModpackUpdates.taskKey(instance.id))
    val scope = rememberCoroutineScope()
    // State is keyed by the instance id, so open dialogs don't carry over when the banner is shown
    // for another instance.
    var dialogFor by remember(instance.id) { mutableStateOf<PackVersion?>(null) }
    var pickVersion by remember(instance.id) { mutableStateOf(false) }

    // Checks again when the installed version changes or a running task finishes.
    LaunchedEffect(instance.id, origin.versionId, task == null) {
        if (task == null) updates.check(instance)
    }

    // A result is used only if it was made for the installed version, so after a switch the old
    // result is ignored and the banner shows "checking" until a fresh check for the new version
    // arrives.
    val check = checks[instance.id]?.takeIf { it.versionId == origin.versionId }
    val loaded = check as? PackCheck.Loaded

    Surface(
        color = MaterialTheme.colorScheme.surfaceContainer,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Inventory2, contentDescription = null, modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        ModpackUpdateStrings.installedFrom(
                            origin.title.ifBlank { ModpackUpdateStrings.modpack() },
                            origin.versionNumber.ifBlank { origin.versionId },
                        ),
                        style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    val latest = loaded?.latest
                    when {
                        // While a task runs, the status line is left out and the progress bar
                        // below replaces it. The buttons are hidden for the same reason.
                        task != null -> Unit
                        check == null -> Text(ModpackUpdateStrings.checking(), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        check is PackCheck.Failed -> Text(
                            ModpackUpdateStrings.checkFailed(check.error.text()),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        latest != null -> Text(ModpackUpdateStrings.updateAvailable(latest.number),
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.extended.accent)
                        else -> Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.TaskAlt, contentDescription = null, modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.extended.accent)
                            Spacer(Modifier.width(4.dp))
                            Text(ModpackUpdateStrings.upToDate(), style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                if (task == null) {
                    if (check is PackCheck.Failed) {
                        TooltipIconButton(Icons.Outlined.Refresh, CommonStrings.retry()) {
                            scope.launch { updates.check(instance) }
                        }
                    }
                    // Switching offers the loaded version list, whether or not an update exists.
                    if (loaded != null) {
                        TextButton(onClick = { pickVersion = true }) {
                            Text(ModpackUpdateStrings.switchVersion())
                        }
                        // Update targets the latest version and appears only when one newer than
                        // the installed version is known.
                        loaded.latest?.let { latest ->
                            Spacer(Modifier.width(6.dp))
                            AccentButton(ModpackUpdateStrings.update(), { dialogFor = latest }, icon = Icons.Outlined.SystemUpdateAlt)
                        }
                    }
                }
            }
            task?.let { t -> LabeledProgress(t.title.text(), t.fraction, Modifier.padding(top = 6.dp), t.stage?.text()) }
        }
    }

    if (pickVersion && loaded != null) {
        PackVersionDialog(
            context = context,
            instance = instance,
            check = loaded,
            onPick = {
                pickVersion = false
                dialogFor = it
            },
            onDismiss = { pickVersion = false },
        )
    }

    dialogFor?.let { target ->
        if (loaded != null) {
            PackUpdateDialog(context, instance, loaded, target) { dialogFor = null }
        }
    }
}

/** Lets the user pick a version from the modpack's version list; the installed one can't be chosen. */
@Composable
private fun PackVersionDialog(
    context: FeatureContext,
    instance: Instance,
    check: PackCheck.Loaded,
    onPick: (PackVersion) -> Unit,
    onDismiss: () -> Unit,
) {
    val language = LocalLanguage.current
    val currentId = instance.modpack?.versionId
    // The selection starts at the first version that isn't installed, which is the newest such one
    // given the newest-first order. It is null when the list is empty or holds only the installed
    // version, which disables Continue. With no key, the selection is remembered only while the
    // dialog stays open.
    var selected by remember {
        mutableStateOf(check.versions.firstOrNull { it.id != currentId })
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(Icons.Outlined.Inventory2, contentDescription = null)
        },
        title = {
            Text(ModpackUpdateStrings.chooseVersion())
        },
        text = {
            Column(
                Modifier.widthIn(min = 360.dp, max = 560.dp).heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (check.versions.isEmpty()) {
                    Text(ModpackUpdateStrings.noVersions())
                }
                // Clicking the installed version's card leaves the selection unchanged, so it can
                // never become the pick.
                check.versions.forEach { version ->
                    RadioCard(
                        selected?.id == version.id,
                        { if (version.id != currentId) selected = version },
                        Modifier,
                        MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                version.number,
                                style = MaterialTheme.typography.titleSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Missing parts are dropped before joining, and release versions add
                            // no channel label. Example: a beta for 1.20.1 with no publish date
                            // gives "Minecraft 1.20.1  ·  Beta". With no parts the line is empty.
                            val subtitle = listOfNotNull(
                                version.gameVersions.firstOrNull()?.let { "Minecraft $it" },
                                when (version.channel) {
                                    ReleaseChannel.BETA -> DiscoverStrings.beta()
                                    ReleaseChannel.ALPHA -> DiscoverStrings.alpha()
                                    else -> null
                                },
                                version.published?.let { Formatters.relativeTime(it, language) },
                            ).joinToString("  ·  ")
                            Text(
                                subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        when {
                            // When the installed version is also the latest, "current" wins and
                            // "latest" is not shown.
                            version.id == currentId -> Text(
                                ModpackUpdateStrings.current(),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            version.id == check.latest?.id -> Text(
                                ModpackUpdateStrings.latest(),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.extended.accent,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { selected?.let(onPick) }, enabled = selected != null) {
                Text(CommonStrings.continue_())
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
    )
}

/** Confirmation showing the version change, a warning when the target targets another Minecraft version, and the changelogs. */
@Composable
internal fun PackUpdateDialog(
    context: FeatureContext,
    instance: Instance,
    check: PackCheck.Loaded,
    target: PackVersion,
    onDismiss: () -> Unit,
) {
    val updates = context.services.modpackUpdates
    val origin = instance.modpack ?: return
    // The version list is newest first, so a lower index than the installed one means a newer version.
    val currentIndex = check.versions.indexOfFirst { it.id == origin.versionId }
    val targetIndex = check.versions.indexOfFirst { it.id == target.id }
    // The index of the installed version, if found, sets the direction. Example: with the list
    // [3.0, 2.0, 1.0] and 2.0 installed (index 1), 3.0 (index 0) is an update and 1.0 (index 2) is
    // a switch. If the installed version is not in the list (index -1), every target counts as an
    // update.
    val isForward = currentIndex < 0 || targetIndex < currentIndex
    val title = if (isForward) ModpackUpdateStrings.updateTo(target.number) else ModpackUpdateStrings.switchTo(target.number)
    val safeUpdatesEnabled = rememberSafeUpdateChoice()
    // The test option resets to off whenever a different target is shown.
    var testBefore by remember(target.id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(Icons.Outlined.SystemUpdateAlt, contentDescription = null)
        },
        title = {
            Text(title)
        },
        text = {
            Column(
                Modifier.widthIn(min = 360.dp, max = 640.dp).heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    ModpackUpdateStrings.fromTo(origin.versionNumber.ifBlank { origin.versionId }, target.number),
                    style = MaterialTheme.typography.titleSmall,
                )
                // A target that lists no Minecraft versions gets no warning. Otherwise the warning
                // names the first listed version.
                if (target.gameVersions.isNotEmpty() && !target.gameVersions.contains(instance.minecraftVersion)) {
                    IconNote(
                        Icons.Outlined.Warning,
                        ModpackUpdateStrings.otherMinecraft(target.gameVersions.first()),
                    )
                }
                Text(
                    ModpackUpdateStrings.keepsYourChanges(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TestBeforeApplyingOption(testBefore) { testBefore = it }
                Text(ModpackUpdateStrings.changelogs(), style = MaterialTheme.typography.labelLarge)
                val cacheKey = instance.id to target.id
                // The loader is rebuilt only when one of its inputs changes, and changelogs are
                // cached per instance and target pair.
                val loadChangelogs = remember(updates, instance, check, target) {
                    suspend { updates.changelogs(instance, check, target) }
                }
                LoadedChangelogs(cacheKey, loadChangelogs)
            }
        },
        confirmButton = {
            AccentButton(title, {
                // The test path is taken only when the option is ticked and safe updates are
                // turned on; otherwise the toggle is ignored and the update runs directly. A
                // failure from the test path goes to the notifier, and the dialog closes either
                // way.
                if (testBefore && safeUpdatesEnabled) {
                    runCatching { context.services.testLab.safeModpackUpdate(instance, target) }
                        .onFailure { context.services.notifier.error(it.toUiText()) }
                } else {
                    updates.update(instance, target)
                }
                onDismiss()
            }, icon = Icons.Outlined.SystemUpdateAlt)
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
    )
}
