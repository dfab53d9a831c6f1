/*
 * Shows a dialog that moves one installed content file to another version of its project, in two
 * modes that share the same dialog state. In list mode, the choices are loaded for the file,
 * optionally widened to all versions, and shown as selectable cards with a folding changelog each.
 * Continuing switches to review mode, which computes an install plan for the selected version and
 * shows notes, dependency preview and a lock option. Confirming hands the plan, the lock flag and
 * the allow-missing flag to ContentVersionChange.start and closes the dialog. The selection,
 * review flag, show-all flag, allow-missing flag and lock flag are the state both modes read and
 * write.
 */
package com.allavel.launcher.features.discover.content

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.content.ChangelogFormat
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ReleaseChannel
import com.allavel.launcher.content.VersionChangelog
import com.allavel.launcher.content.VersionChoice
import com.allavel.launcher.content.VersionChoices
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.discover.ui.DependencyPreview
import com.allavel.launcher.features.discover.ui.Pill
import com.allavel.launcher.features.discover.ui.VersionTypeBadge
import com.allavel.launcher.features.discover.ui.canInstall
import com.allavel.launcher.features.discover.ui.rememberInstallPlan
import com.allavel.launcher.features.library.LargeDialog
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.components.Tooltip
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import com.allavel.launcher.ui.theme.motionEnter
import com.allavel.launcher.ui.theme.motionExit

/**
 * Dialog for switching an installed content file to another version of its project: pick a version,
 * review the planned change, then start it through [ContentVersionChange].
 */
@Composable
fun ChangeVersionDialog(
    context: FeatureContext,
    instance: Instance,
    file: ContentFile,
    preselectVersionId: String? = null,
    initialShowAll: Boolean = false,
    onDismiss: () -> Unit,
) {
    val services = context.services
    val content = services.content
    // Looked up once per file and may be null; then no installed entry is found and the title and
    // the old version name use their file-based fallbacks.
    val provider = remember(file) { content.providerOf(file) }
    // For example, a provider title of "" or a missing provider gives file.displayName; a
    // non-blank provider title wins.
    val title = provider?.let { file.ref(it)?.title }?.takeIf { it.isNotBlank() } ?: file.displayName

    // Starts from initialShowAll and can later be switched by the user's toggle or by the
    // preselect effect below.
    var showAll by remember { mutableStateOf(initialShowAll) }
    // Reloaded whenever the file or the "show all" toggle changes; null while loading.
    val loaded by produceState<Result<List<VersionChoice>>?>(null, file.path, showAll) {
        // Clearing first makes the loading row show again on each reload, instead of leaving the
        // previous list on screen while the new one is fetched.
        value = null
        // Any exception from the fetch becomes a failed Result, which the list area shows as an
        // error banner.
        value = runCatching { content.versionChoices(instance, file, showAll) }
    }
    // While loading or after a failure this is empty, so the installed lookup, the preselect
    // search and the downgrade check all see no versions.
    val all = loaded?.getOrNull() ?: emptyList()
    // Recomputed whenever the list or provider changes; null when there is no provider.
    val installed = remember(all, provider) { provider?.let { VersionChoices.installed(all, file, it) } }
    // Not keyed to the list, so it survives reloads; only the show-all toggle clears it.
    var selected by remember { mutableStateOf<VersionChoice?>(null) }
    var reviewing by remember { mutableStateOf(false) }
    // A preselected version is picked (and reviewed) once it shows up, unless the user already chose
    // one; if it isn't in the compatible list, the list widens to all versions.
    LaunchedEffect(all, preselectVersionId) {
        // Once the user has picked something, selected is no longer null and the preselect id is
        // ignored from then on.
        if (preselectVersionId != null && selected == null) {
            val hit = all.firstOrNull { it.candidate.versionId == preselectVersionId }
            if (hit != null) {
                selected = hit
                reviewing = true
            } else if (!showAll && loaded?.isSuccess == true) {
                showAll = true
            }
        }
    }

    // Shared by the dependency preview, the confirm button's enable check and the final start
    // call; leaving review with Back does not reset it.
    var allowMissing by remember { mutableStateOf(false) }
    // True when this file's lock key is already in the instance's locked set.
    val wasLocked = file.lockKey in instance.lockedContent
    // Whether the selected version is older than the installed one.
    val downgrade = selected?.let { VersionChoices.isDowngrade(all, installed, it) } == true
    // Keyed by the selected version so re-picking starts from the right default: a downgrade offers
    // to stay pinned, anything else inherits the file's existing lock.
    var lock by remember(selected?.candidate?.versionId) { mutableStateOf(wasLocked || downgrade) }
    // Planned only while reviewing, keyed by the selected version.
    val plan = rememberInstallPlan(selected?.takeIf { reviewing }?.candidate?.versionId, selected?.takeIf { reviewing }?.let { choice ->
        suspend {
            // Runs as a suspend call inside the plan state; an incompatible choice asks the
            // planner to force the loader.
            content.planVersionChange(
                instance = instance,
                file = file,
                choice = choice.candidate,
                // Set for an incompatible pick.
                forceLoader = !choice.compatible,
            )
        }
    })

    // The action row depends on the mode: Back, Cancel and Change in review mode, and Cancel and
    // Continue in list mode.
    LargeDialog(
        title = ChangeVersionStrings.title(title),
        onDismiss = onDismiss,
        actions = {
            if (reviewing) {
                // Returns to the list without clearing the selection or the allow-missing flag.
                TextButton(onClick = { reviewing = false }) { Text(CommonStrings.back()) }
                Spacer(Modifier.width(8.dp))
            }
            TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
            Spacer(Modifier.width(8.dp))
            if (!reviewing) {
                // Enabled only for a selection whose id differs from the installed one; with no
                // known installed entry, any selection enables it.
                AccentButton(
                    text = ChangeVersionStrings.continueLabel(),
                    enabled = selected != null && selected?.candidate?.versionId != installed?.candidate?.versionId,
                    onClick = { reviewing = true },
                )
            } else {
                AccentButton(
                    text = ChangeVersionStrings.changeTo(selected?.candidate?.versionNumber ?: ""),
                    icon = Icons.Outlined.History,
                    enabled = canInstall(plan?.getOrNull(), allowMissing),
                    onClick = {
                        val p = plan?.getOrNull()
                        if (p != null) {
                            // Passes the lock and allow-missing choices exactly as the review
                            // screen last showed them.
                            ContentVersionChange.start(services, instance, file, p, lock, allowMissing)
                            onDismiss()
                        }
                    },
                )
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Exactly one of the two bodies is composed at a time, driven by the reviewing flag.
            if (!reviewing) {
                // The whole row toggles "show all"; switching it clears the selection.
                Row(
                    modifier = Modifier.fillMaxWidth().toggleable(
                        value = showAll, role = Role.Switch,
                        onValueChange = { showAll = it; selected = null },
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(ChangeVersionStrings.showAll(), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    // With a null change handler the switch only displays the value, so taps go to
                    // the row's toggleable.
                    Switch(checked = showAll, onCheckedChange = null, contentDescription = ChangeVersionStrings.showAll())
                }
                if (showAll) {
                    // Shown as soon as show-all is on, even before the widened list has loaded.
                    WarningNote(ChangeVersionStrings.showAllWarning(instance.minecraftVersion, instance.loader.displayName))
                }
                when {
                    // The load state has three cases: null while loading, a failed Result, or a
                    // list.
                    loaded == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(ChangeVersionStrings.loading(), style = MaterialTheme.typography.bodyMedium)
                    }
                    // A failed Result always carries an exception, so both non-null assertions
                    // hold in this branch.
                    loaded?.isFailure == true -> ErrorBanner(loaded!!.exceptionOrNull()!!.toUiText().text())
                    else -> {
                        // The rendered list comes from the full list filtered by the show-all
                        // flag; when it is empty, a message is shown in its place.
                        val shown = VersionChoices.shown(all, showAll)
                        if (shown.isEmpty()) {
                            Text(
                                ChangeVersionStrings.noneCompatible(instance.minecraftVersion, instance.loader.displayName),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Selection and installed marks compare version ids rather than objects,
                        // so highlights carry over to a reloaded list.
                        shown.forEach { choice ->
                            VersionChoiceRow(
                                context = context,
                                choice = choice,
                                selected = selected?.candidate?.versionId == choice.candidate.versionId,
                                installed = choice.candidate.versionId == installed?.candidate?.versionId,
                                onSelect = { selected = choice },
                            )
                        }
                    }
                }
            } else {
                // The review body needs a selection; with none, the column stays empty apart from
                // the action row.
                selected?.let { choice ->
                    // Old → new; the old name falls back to the provider's version field, then to the
                    // file's base name.
                    val from = installed?.candidate?.versionNumber
                        ?: provider?.let { file.ref(it)?.versionNumber }?.takeIf { n -> n.isNotBlank() }
                        ?: file.baseName
                    Text(
                        ContentUpdateStrings.fromTo(from, choice.candidate.versionNumber),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Matches the forceLoader flag passed to the planner for the same choice.
                    if (!choice.compatible) {
                        WarningNote(ChangeVersionStrings.incompatibleChosen(instance.minecraftVersion, instance.loader.displayName))
                    }
                    // Shown only when the downgrade check found the pick older than the installed
                    // version.
                    if (downgrade) {
                        IconNote(Icons.Outlined.Info, ChangeVersionStrings.downgradeNote(choice.candidate.versionNumber, from))
                    }
                    // Always shown in review mode, whatever the plan contains.
                    IconNote(Icons.Outlined.Info, ChangeVersionStrings.trashNote())
                    DependencyPreview(
                        state = plan,
                        root = choice.candidate,
                        target = instance,
                        allowMissing = allowMissing,
                        onToggleMissing = { allowMissing = it },
                    )
                    // Only a plan that loaded with no items shows this; a pending or failed plan
                    // does not.
                    if (plan?.getOrNull()?.items?.isEmpty() == true) {
                        Text(ChangeVersionStrings.sameVersion(), style = MaterialTheme.typography.bodyMedium)
                    }
                    // The whole row toggles the lock; the checkbox only mirrors it.
                    Row(
                        Modifier.fillMaxWidth().toggleable(value = lock, role = Role.Checkbox) { lock = it },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox has no handler of its own, so a tap anywhere on the row
                        // flips the lock once.
                        Checkbox(checked = lock, onCheckedChange = null)
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.Outlined.Lock, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(6.dp))
                        Text(ChangeVersionStrings.lockOffer(), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/**
 * Wraps an icon note in a full-width card with 10dp padding, drawn prominently with the warning
 * tint.
 */
@Composable
private fun WarningNote(text: String) {
    // Tinted with the theme's warning colour.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        IconNote(Icons.Outlined.WarningAmber, text, Modifier.padding(10.dp), tint = MaterialTheme.extended.warning, prominent = true)
    }
}

/**
 * Draws one version as a card: the main row selects it, and the chevron button opens or closes its
 * changelog below.
 */
@Composable
private fun VersionChoiceRow(
    context: FeatureContext,
    choice: VersionChoice,
    selected: Boolean,
    installed: Boolean,
    onSelect: () -> Unit,
) {
    val language = LocalLanguage.current
    val v = choice.candidate
    // Changelog panel open state, per version.
    var open by remember(v.versionId) { mutableStateOf(false) }
    // The row selects the version; the trailing chevron toggles its changelog.
    val channel = when (v.channel) {
        ReleaseChannel.RELEASE -> "release"
        ReleaseChannel.BETA -> "beta"
        ReleaseChannel.ALPHA -> "alpha"
    }
    // Each version is its own card, tinted when selected.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
                    .padding(start = 4.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = selected, onClick = null)
                Spacer(Modifier.width(6.dp))
                VersionTypeBadge(channel)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Single line, ellipsized.
                    Text(v.versionNumber, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Type · date · game versions (only entries starting with a digit), capped at 3
                    // before a "+n".
                    val gameVersions = v.gameVersions.filter { it.firstOrNull()?.isDigit() == true }
                        .takeIf { it.isNotEmpty() }
                        ?.let { versions ->
                            if (versions.size > 3) versions.take(3).joinToString(", ") + " +${versions.size - 3}"
                            else versions.joinToString(", ")
                        }
                    // Null parts are dropped, so a version with no publish date shows only the
                    // type and the game versions.
                    val meta = listOfNotNull(
                        DiscoverStrings.versionTypeTitle(channel)(),
                        choice.publishedAt?.let { Formatters.relativeTime(it, language) },
                        gameVersions,
                    ).joinToString("  ·  ")
                    Text(
                        meta,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The badge row is added only when at least one pill applies.
                    if (installed || !choice.compatible) {
                        Row(
                            modifier = Modifier.padding(top = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            if (installed) Pill(ChangeVersionStrings.installed())
                            if (!choice.compatible) Pill(ChangeVersionStrings.otherGameVersion(), icon = Icons.Outlined.WarningAmber)
                        }
                    }
                }
                // The chevron points up while the changelog is open and down while it is closed.
                Tooltip(ChangeVersionStrings.showChanges(v.versionNumber)) {
                    IconButton(onClick = { open = !open }) {
                        Icon(
                            Icons.Outlined.ExpandMore,
                            ChangeVersionStrings.showChanges(v.versionNumber),
                            Modifier.rotate(if (open) 180f else 0f),
                        )
                    }
                }
            }
            // The changelog content is composed only while visible, so nothing is fetched until
            // the card is first opened.
            AnimatedVisibility(
                visible = open,
                enter = motionEnter(fadeIn() + expandVertically()),
                exit = motionExit(fadeOut() + shrinkVertically()),
            ) {
                // Inline notes (or a Markdown format) render directly; otherwise the changelog is fetched.
                val inline = choice.changelog
                val body = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
                // The inline text is passed as it is, which may be null when only the Markdown
                // format selects this branch.
                if (inline != null || choice.format == ChangelogFormat.MARKDOWN) {
                    ChangelogEntries(
                        listOf(VersionChangelog(v.versionId, v.versionNumber, inline, choice.format)),
                        body,
                    )
                } else {
                    // Otherwise the notes for this version are fetched through the loader, keyed
                    // by the version id.
                    LoadedChangelogs(v.versionId, { versionChangelogs(context, v) }, body)
                }
            }
        }
    }
}
