/*
 * Shows the CurseForge dialogs whenever the curseforge service's shared flows ask for them.
 * CurseForgeShellEffects watches two flows: a pending local path opens the import confirmation,
 * and the first manual download request opens the download assistant. The confirmation reads the
 * pack off the main thread through readPackForPreview, and installLocal becomes available only
 * when that read succeeds. The assistant reads ready, message, missingRequired, provided and
 * skipped from the ManualDownloadRequest. It acts on the request through complete, cancel,
 * setSkipped, offerDownloadPath and scanManualDownloads, and ManualRow draws one entry per file.
 */
package com.allavel.launcher.features.curseforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState

import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.curseforge.curseforge
import com.allavel.launcher.features.curseforge.pack.CfPackEntry
import com.allavel.launcher.features.curseforge.pack.ManualDownloadRequest
import com.allavel.launcher.features.curseforge.pack.ValidatedCfPack
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog as ComponentAlertDialog
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.InfoRow
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended

import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Modals driven by the feature's shared state: the CurseForge `.zip` import
 * confirmation and the manual-download assistant for files that have to be
 * downloaded by hand.
 */
@Composable
fun CurseForgeShellEffects(context: FeatureContext) {
    val cf = context.services.curseforge
    // The dialog stays on screen while pendingLocal holds a path. Writing null back to it on
    // dismiss removes the dialog, and the install button also ends by calling onDismiss.
    cf.pendingLocal.collectAsState().value?.let { path ->
        CfImportConfirmDialog(context, path, onDismiss = { cf.pendingLocal.value = null })
    }
    // Only the head of the list gets a dialog. A later request shows only once the list no longer
    // starts with this one, so requests are handled one at a time in list order.
    cf.manualRequests.collectAsState().value.firstOrNull()?.let { request ->
        ManualDownloadsDialog(request)
    }
}

/**
 * Preview a `.zip` before installing it. The user sees the pack name,
 * pack version, author, Minecraft/loader versions and file counts, and
 * then confirms.
 */
@Composable
fun CfImportConfirmDialog(context: FeatureContext, path: Path, onDismiss: () -> Unit) {
    val cf = context.services.curseforge
    // This counter is a key of produceState below. Incrementing it from the error banner's retry
    // restarts the read for the same path.
    var reload by remember { mutableIntStateOf(0) }
    // The state holds three cases: null while the read runs, a failed Result when the read throws,
    // and a successful Result holding the parsed pack.
    val preview by
        produceState<Result<ValidatedCfPack>?>(null, path, reload) {
            // produceState keeps its last value when its keys change. Without this reset, a retry
            // or a new path would keep showing the old result or error until the new read
            // finished, instead of the spinner.
            value = null
            // The read runs on Dispatchers.IO. runCatching turns any exception it throws into a
            // failed Result, which the failure branch below shows.
            value = runCatching { withContext(Dispatchers.IO) { readPackForPreview(path) } }
        }

    // The title falls back to the generic import title while the read runs or after it fails,
    // because getOrNull gives null in both cases.
    ComponentAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AccentButton(
                text = ModpacksStrings.installAsInstance(),
                icon = Icons.Outlined.Download,
                enabled = preview?.isSuccess == true,
                onClick = {
                    cf.installLocal(path)
                    onDismiss()
                },
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
        },
        icon = { Icon(Icons.Outlined.Inventory2, contentDescription = null) },
        title = {
            Text(
                preview?.getOrNull()?.name ?: CurseForgeStrings.importCfTitle(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 340.dp, max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val result = preview
                when {
                    // The branches are checked in order: null means still loading, then failure,
                    // and anything else is a success.
                    result == null ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                Modifier.size(20.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(ModpacksStrings.readingPack())
                        }
                    result.isFailure ->
                        ErrorBanner(result.exceptionOrNull()!!.toUiText().text(), onRetry = { reload += 1 })
                    else -> {
                        val pack = result.getOrThrow()
                        // A blank manifest version is shown as a dash rather than an empty value.
                        InfoRow(
                            Icons.Outlined.Sell,
                            ModpacksStrings.packVersion(),
                            pack.manifest.version.ifBlank { "—" },
                        )
                        // The author row is left out entirely when the manifest author is blank.
                        pack.manifest.author
                            .takeIf(String::isNotBlank)
                            ?.let { InfoRow(Icons.Outlined.Person, CurseForgeStrings.packAuthor(), it) }
                        InfoRow(Icons.Outlined.Category, ModpacksStrings.minecraft(), pack.minecraftVersion)
                        // listOfNotNull drops a null part before joining. A display name with a
                        // null loader version therefore shows the name alone, with no trailing
                        // space.
                        InfoRow(
                            Icons.Outlined.Inventory2,
                            ModpacksStrings.loader(),
                            listOfNotNull(pack.loader.displayName, pack.loaderVersion).joinToString(" "),
                        )
                        InfoRow(
                            Icons.Outlined.Description,
                            ModpacksStrings.files(),
                            pack.files.size.toString(),
                        )
                        IconNote(
                            icon = Icons.Outlined.VerifiedUser,
                            text = CurseForgeStrings.filesFromCurseForge(pack.files.size),
                            tint = MaterialTheme.extended.accent,
                        )
                        // Optional files are those whose required flag is false. For 40 files with
                        // 3 optional the note reads with 3, and with none it is hidden.
                        val optional = pack.files.count { !it.required }
                        if (optional > 0) {
                            Text(
                                CurseForgeStrings.optionalFiles(optional),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * The manual-download assistant. Lists each file that has to be downloaded by
 * hand, with a button to open its page; located files are marked in the
 * accent colour. "Continue" enables once the request is ready; closing the
 * dialog from outside does nothing, only the dismiss button cancels.
 */
@Composable
fun ManualDownloadsDialog(request: ManualDownloadRequest) {
    // Coroutines started from the buttons below run in this scope, which belongs to the dialog's
    // place in the composition.
    val scope = rememberCoroutineScope()
    // The title is resolved once during composition so that the picker's click handler can pass it
    // along.
    val chooseTitle = CurseForgeStrings.chooseFileTitle()
    ComponentAlertDialog(
        onDismissRequest = {},
        confirmButton = {
            AccentButton(
                text = CurseForgeStrings.continueInstall(),
                icon = Icons.Outlined.Download,
                enabled = request.ready,
                onClick = { request.complete() },
            )
        },
        dismissButton = {
            TextButton(onClick = { request.cancel() }) { Text(CommonStrings.cancel()) }
        },
        icon = { Icon(Icons.Outlined.Download, contentDescription = null) },
        title = { Text(CurseForgeStrings.manualTitle()) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 380.dp, max = 620.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    CurseForgeStrings.manualFor(request.packName),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    CurseForgeStrings.manualBody(),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The entry list is capped at 320 dp and scrolls on its own, so long packs do not
                // push the buttons and status text out of the dialog.
                Column(
                    modifier =
                        Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A divider goes before every entry except the first, so dividers appear only
                    // between rows.
                    request.entries.forEachIndexed { index, entry ->
                        if (index > 0) {
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        }
                        ManualRow(request, entry)
                    }
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    FilledTonalButton(
                        onClick = {
                            FilePickers.openFile(chooseTitle, extensions = setOf("jar", "zip"))
                                ?.let { picked -> scope.launch { offerDownloadPath(request, picked) } }
                        },
                    ) { Text(CurseForgeStrings.chooseFiles()) }
                    // The scan runs in a coroutine from the dialog scope, so the click handler
                    // returns at once.
                    OutlinedButton(onClick = { scope.launch { scanManualDownloads(request) } }) {
                        Text(CurseForgeStrings.checkDownloads())
                    }
                }
                // An optional status message from the request is shown under the buttons when it
                // is set.
                request.message?.let {
                    Text(
                        it.text(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The count of required files still missing is shown only while it is above zero.
                if (request.missingRequired > 0) {
                    Text(
                        CurseForgeStrings.remainingRequired(request.missingRequired),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/**
 * Draws one entry with an icon, title, a status line and buttons. Its state comes from whether the
 * file id is in request.provided and whether request.skipped maps it to true.
 */
@Composable
private fun ManualRow(request: ManualDownloadRequest, entry: CfPackEntry) {
    val id = entry.file.id
    val provided = id in request.provided
    // A missing key in the skipped map counts as not skipped, because only an explicit true passes
    // the comparison.
    val skipped = request.skipped[id] == true
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector =
                when {
                    // Provided is checked before skipped. A file that was found shows as found
                    // even if it is also marked skipped, and the status text below follows the
                    // same order.
                    provided -> Icons.Outlined.CheckCircle
                    skipped -> Icons.Outlined.RemoveCircleOutline
                    else -> Icons.Outlined.HourglassEmpty
                },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint =
                if (provided) {
                    MaterialTheme.extended.accent
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the text column the space left over after the fixed icon and buttons, so
        // long titles are cut with an ellipsis rather than pushing the buttons off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                entry.title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The status line joins file name, required or optional, and found, skipped or
            // waiting, with spaced middle dots between them.
            Text(
                listOf(
                    entry.file.fileName,
                    if (entry.manifest.required) {
                        CurseForgeStrings.required()
                    } else {
                        CurseForgeStrings.optional()
                    },
                    when {
                        provided -> CurseForgeStrings.found()
                        skipped -> CurseForgeStrings.skipped()
                        else -> CurseForgeStrings.waiting()
                    },
                ).joinToString("  \u00B7  "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Only an optional file can be skipped.
        if (!provided && !entry.manifest.required) {
            // Each click flips the skip flag of this file id. The button is hidden for required
            // files and for files already found, so only a pending optional file can be skipped or
            // included again.
            TextButton(onClick = { request.setSkipped(id, !skipped) }) {
                Text(
                    if (skipped) CurseForgeStrings.include() else CurseForgeStrings.skip(),
                )
            }
        }
        // The link to the file's page disappears once the file is provided, since there is nothing
        // left to download.
        if (!provided) {
            TextButton(onClick = { DesktopIntegration.openUrl(entry.websiteUrl) }) {
                Text(CurseForgeStrings.openOnCurseForge())
            }
        }
    }
}
