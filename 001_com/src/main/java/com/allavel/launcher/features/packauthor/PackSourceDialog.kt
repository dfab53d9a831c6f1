/*
 * A Compose dialog for building a pack release of one instance. Once both beta features are on, it
 * asks PackReleases for a SourcePlan and lists each planned mod with chips for marking its side.
 * It also collects the version, client format, config and EULA options, then starts a release task
 * into a folder picked when the author confirms. Side marks are written through releases.sources
 * and mirrored into the local plan copy, so rows update without planning again. The task found by
 * PackReleases.key drives the confirm button, its label and the progress bar, while a changelog
 * preview follows the current mods and version.
 */
package com.allavel.launcher.features.packauthor

import com.allavel.launcher.i18n.CommonStrings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect

import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.hosting.local.LocalServerManager
import com.allavel.launcher.features.modpacks.export.ExportFormat
import com.allavel.launcher.features.modpacks.export.ExportStrings
import com.allavel.launcher.features.serverpacks.ModSide
import com.allavel.launcher.features.serverpacks.ServerPackStrings
import com.allavel.launcher.features.serverpacks.SideReason
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Plans the current build, lets the author mark each mod as client,
 * server or both, and starts a release build into a chosen folder.
 */
@Composable
fun PackSourceDialog(
    context: FeatureContext,
    instance: Instance,
    onDismiss: () -> Unit,
) {
    val services = context.services
    // remember keeps a single PackReleases for as long as the dialog stays in composition, so the
    // plan, marks and release all go through the same object.
    val releases = remember { PackReleases.of(services) }
    val settings = services.settings.current
    // Both INSTANCE_EXPORT and SERVER_PACKS must be enabled. If either is off, planning is
    // skipped, confirm stays disabled and the dialog shows only the beta note in place of mods.
    val ready = settings.isEnabled(BetaFeature.INSTANCE_EXPORT) &&
        settings.isEnabled(BetaFeature.SERVER_PACKS)

    var plan by remember { mutableStateOf<SourcePlan?>(null) }
    var error by remember { mutableStateOf<UiText?>(null) }
    // The source is read once per dialog. Its saved version seeds the version field, and its
    // builds list supplies the last-release line.
    val source = remember { releases.sources.source(instance.id) }
    var version by remember { mutableStateOf(source.version) }
    var format by remember { mutableStateOf(ExportFormat.MRPACK) }
    var configs by remember { mutableStateOf(true) }
    var eula by remember { mutableStateOf(false) }
    // task is non-null while a release for this instance's key is running. That disables confirm,
    // relabels the button as building and shows the progress row.
    val task by services.tasks.rememberTask(PackReleases.key(instance.id))

    // The memory figure is derived once from the machine's total memory and only travels inside
    // the PackReleaseRequest.
    val memory = remember { LocalServerManager.recommendedMemoryMb(DesktopIntegration.totalMemoryMb()) }

    // This reruns when the instance id or ready changes. Any exception from plan is caught and
    // stored as error, which the body shows in place of the loading text.
    LaunchedEffect(instance.id, ready) {
        if (ready) {
            runCatching { releases.plan(instance) }
                .onSuccess { plan = it }
                .onFailure { error = it.toUiText() }
        }
    }

    // Changelog preview for the current edit; recomputed when the mods or
    // the version change.
    val mods = plan?.mods.orEmpty()
    // Because plan is a key through mods, marking a mod or editing the version restarts the
    // preview. The previous text stays until the new one arrives, and a failure sets it to null,
    // which hides the changelog section.
    val changelog by produceState<String?>(null, mods, version) {
        value = runCatching { releases.pendingChangelog(instance, version, mods) }.getOrNull()
    }

    // The picker title is taken during composition and captured by the confirm click handler
    // below.
    val pickFolder = PackAuthorStrings.pickFolder()
    // Confirm needs ready, a loaded plan, no running task and a version that passes
    // PackSources.isValidVersion. If the folder pick is cancelled, the handler returns before
    // anything is saved. Otherwise the version is stored on the source before the release starts,
    // so the next dialog opens with it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = ready && plan != null && task == null && PackSources.isValidVersion(version),
                onClick = {
                    val folder = FilePickers.openFolder(pickFolder) ?: return@TextButton
                    releases.sources.setVersion(instance.id, version)
                    releases.start(
                        services.tasks, instance,
                        PackReleaseRequest(version, folder, format, configs, eula, memory),
                    )
                },
            ) {
                // The label switches back to build once the task key no longer has a running task.
                Text(if (task != null) ServerPackStrings.building() else PackAuthorStrings.build())
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
        title = { Text(PackAuthorStrings.title()) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 400.dp, max = 560.dp)
                    .heightIn(max = 620.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(PackAuthorStrings.intro(), style = MaterialTheme.typography.bodyMedium)
                // Order matters here: the beta note beats an error, and an error beats the loading
                // text. Mod rows appear only when ready, error-free and planned.
                when {
                    !ready -> IconNote(Icons.Outlined.Info, PackAuthorStrings.needsBetas())
                    error != null -> ErrorBanner(error!!.text())
                    plan == null -> Text(
                        ServerPackStrings.loading(),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    else -> {
                        // A failed lookup still lists the planned mods; the note only warns that
                        // detection may be incomplete.
                        plan?.lookupError?.let {
                            IconNote(Icons.Outlined.Info, ServerPackStrings.lookupFailed(it))
                        }
                        if (mods.isEmpty()) {
                            IconNote(Icons.Outlined.Info, ServerPackStrings.noMods())
                        }
                        mods.forEach { mod ->
                            ModSideRow(mod) { side ->
                                releases.sources.mark(instance.id, mod.key, side)
                                // The local plan is rebuilt with the mark replaced on the matching
                                // key, and null clears it. Because mods derive from plan, this
                                // also refreshes the rows and restarts the changelog preview.
                                plan = plan?.let { p ->
                                    p.copy(
                                        mods = p.mods.map {
                                            if (it.key == mod.key) it.copy(mark = side) else it
                                        },
                                    )
                                }
                            }
                        }
                        // The two totals can overlap: a mod whose inClient and inServer are both
                        // true adds one to each.
                        val both = mods.count { it.inClient }
                        val server = mods.count { it.inServer }
                        Text(
                            PackAuthorStrings.counts(both, server),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }

                HorizontalDivider()
                // With no earlier builds there is no last element, so the line is left out.
                source.builds.lastOrNull()?.let {
                    Text(
                        PackAuthorStrings.lastRelease(it.version),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Input is cut to 48 characters, so pasting 60 keeps the first 48. isError uses
                // the same check that gates confirm.
                OutlinedTextField(
                    value = version,
                    onValueChange = { version = it.take(48) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(PackAuthorStrings.version()) },
                    isError = !PackSources.isValidVersion(version),
                    singleLine = true,
                )
                // The client format starts as MRPACK, and the two radio rows switch between MRPACK
                // and ENZPACK.
                SectionTitle(PackAuthorStrings.clientFormat())
                RadioRow(
                    selected = format == ExportFormat.MRPACK,
                    label = ExportStrings.formatMrpack(),
                    onClick = { format = ExportFormat.MRPACK },
                )
                RadioRow(
                    selected = format == ExportFormat.ENZPACK,
                    label = PackAuthorStrings.formatEnzpack(),
                    onClick = { format = ExportFormat.ENZPACK },
                )
                // Configs start included and the EULA starts unaccepted; both values go straight
                // into the release request.
                CheckRow(configs, ServerPackStrings.includeConfigs()) { configs = it }
                CheckRow(eula, ServerPackStrings.eula()) { eula = it }
                IconNote(Icons.Outlined.Info, ServerPackStrings.eulaNote())

                changelog?.let {
                    HorizontalDivider()
                    SectionTitle(PackAuthorStrings.changelogTitle())
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // If the running task reports no stage, the generic building text labels its
                // progress fraction.
                task?.let { t ->
                    LabeledProgress(t.stage?.text() ?: ServerPackStrings.building(), t.fraction)
                }
            }
        },
    )
}

/**
 * Shows one mod on two lines: the title with a detection note and an undo button, then the side
 * chips. The note joins the detected side and a reason with " · ". Any detected value other than
 * CLIENT_ONLY reads as both, and UNKNOWN or AUTHOR reasons add nothing. For example, CLIENT_ONLY
 * found by MODRINTH with a mark set gives sideAuto("client · modrinth") followed by " · " and the
 * author reason.
 */
@Composable
private fun ModSideRow(mod: SourceMod, onMark: (PackSide?) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Line 1 — the mod name and how its side was detected; the mark
        // chips sit on their own line below.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the text column all remaining width, so the undo button stays at
            // the row's end and a long title ellipsizes on one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(mod.title, style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(
                    text = PackAuthorStrings.sideAuto(
                        listOfNotNull(
                            if (mod.detected == ModSide.CLIENT_ONLY) PackAuthorStrings.sideClient()
                            else PackAuthorStrings.sideBoth(),
                            when (mod.reason) {
                                SideReason.MODRINTH ->
                                    ServerPackStrings.reasonModrinth()
                                SideReason.JAR_METADATA ->
                                    ServerPackStrings.reasonJar()
                                SideReason.KNOWN_CLIENT_ONLY ->
                                    ServerPackStrings.reasonKnown()
                                SideReason.UNKNOWN,
                                SideReason.AUTHOR -> null
                            },
                        ).joinToString(" · "),
                    ) + if (mod.mark != null) " · ${PackAuthorStrings.reasonAuthor()}" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Clears the author's mark for this mod.
            if (mod.mark != null) {
                // Calling onMark with null clears the mark, and the row then falls back to showing
                // only the detected side.
                TooltipIconButton(Icons.Outlined.Undo, PackAuthorStrings.clearMark(), { onMark(null) })
            }
        }
        // Line 2 — one chip per side the author can mark.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Selection compares against mod.side, not mod.mark. Clicking the selected chip calls
            // onMark with the same side again.
            listOf(
                PackSide.CLIENT to PackAuthorStrings.sideClient(),
                PackSide.SERVER to PackAuthorStrings.sideServer(),
                PackSide.BOTH to PackAuthorStrings.sideBoth(),
            ).forEach { (side, label) ->
                FilterChip(
                    selected = mod.side == side,
                    onClick = { onMark(side) },
                    label = { Text(label) },
                )
            }
        }
    }
}
