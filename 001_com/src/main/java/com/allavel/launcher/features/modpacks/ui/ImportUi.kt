/*
 * Renders the modpack import page and the confirm dialog for a pending import. ImportPanel shows a
 * progress card for running "modpack" background tasks, then a file-picker card and a share-code
 * card. The two cards sit side by side, or are stacked in a compact window. A picked file, or a
 * local path typed into the card, is handed to PackImport.route. Share codes and links are
 * classified by ShareInput and end up either in sharedInstances.pendingJoin or in modpacks.pending
 * as a PendingImport.Share. ImportConfirmDialog loads a preview for one PendingImport and enables
 * installing only after that preview succeeded.
 */
package com.allavel.launcher.features.modpacks.ui

import com.allavel.launcher.i18n.CommonStrings
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.core.tasks.BackgroundTask
import com.allavel.launcher.features.curseforge.pack.PackImport
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.features.modpacks.PackPreview
import com.allavel.launcher.features.modpacks.PendingImport
import com.allavel.launcher.features.modpacks.enzpack.EnzpackStrings
import com.allavel.launcher.features.modpacks.share.ShareInput
import com.allavel.launcher.features.sharedinstances.sharedInstances
import com.allavel.launcher.features.sharedinstances.SharedInstancesStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended

import java.nio.file.Files

import kotlinx.coroutines.launch

/**
 * Import page: a drop zone with a file picker for pack files, and a field for share codes
 * and links. Running modpack installs are listed above them.
 */

// ---------------------------------------------------------------------------------------------
// Drop zone + share code
// ---------------------------------------------------------------------------------------------

@Composable
fun ImportPanel(context: FeatureContext, modifier: Modifier = Modifier) {
    val modpacks = context.services.modpacks
    val tasks by context.services.tasks.tasks.collectAsState()
    // The task map is collected as state, so this list is rebuilt as tasks start, progress and
    // finish. Only tasks whose group is exactly "modpack" are kept.
    val running = tasks.values.filter { t -> t.group == "modpack" }
    val compact = context.windowSize.isCompact

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // While no modpack task runs, the progress card is left out entirely rather than shown
        // empty.
        if (running.isNotEmpty()) RunningInstalls(running)

        // The compact layout stacks both cards at full width. Otherwise each card gets weight(1f)
        // in the row, so they split the width evenly.
        if (compact) {
            DropZone(context, Modifier.fillMaxWidth())
            ShareCodeCard(context, Modifier.fillMaxWidth())
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                DropZone(context, Modifier.weight(1f))
                ShareCodeCard(context, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Progress of the running modpack installs, one line per background task.
 */
@Composable
fun RunningInstalls(tasks: List<BackgroundTask>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionTitle(ModpacksStrings.runningInstalls())
            // Each task gets one line: its title and fraction, plus its stage text. While the
            // stage is null, the generic preparing text is shown instead.
            tasks.forEach { task ->
                LabeledProgress(
                    label = task.title.text(),
                    progress = task.fraction,
                    detail = (task.stage ?: UiText.of(ModpacksStrings.preparing)).text(),
                )
            }
        }
    }
}

@Composable
private fun DropZone(context: FeatureContext, modifier: Modifier) {
    // Both values are read during composition. The drawBehind and onClick lambdas run outside
    // composition, where MaterialTheme cannot be read.
    val outline = MaterialTheme.colorScheme.outline
    val chooserTitle = ModpacksStrings.fileChooserTitle()
    Surface(
        modifier = modifier.heightIn(min = 240.dp).drawBehind {
            // The dashed border is 1.5dp wide, with 10dp dashes, 8dp gaps and 16dp corners. It is
            // converted to pixels at draw time, so it follows the screen density.
            drawRoundRect(
                color = outline,
                cornerRadius = CornerRadius(16.dp.toPx()),
                style = Stroke(
                    width = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(10.dp.toPx(), 8.dp.toPx()),
                    ),
                ),
            )
        },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                modifier = Modifier.size(64.dp),
                shape = MaterialTheme.shapes.extraLarge,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Archive,
                    contentDescription = null,
                    modifier = Modifier.padding(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                ModpacksStrings.dropTitle(),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Text(
                ModpacksStrings.dropBody(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(4.dp))
            // The picker offers only the enzpack, mrpack and zip extensions. A cancelled choice
            // returns null, and then nothing is routed.
            FilledTonalButton(onClick = {
                val path = FilePickers.openFile(
                    chooserTitle,
                    setOf("enzpack", "mrpack", "zip"),
                )
                if (path != null) PackImport.route(context.services, path)
            }) {
                Icon(
                    Icons.Outlined.FolderOpen,
                    null,
                    Modifier.size(16.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(ModpacksStrings.chooseFile())
            }
        }
    }
}

@Composable
private fun ShareCodeCard(
    context: FeatureContext,
    modifier: Modifier,
) {
    // The field text and the error flag are remembered, so they survive recomposition of the card.
    var input by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The default argument makes the Go key and the import button submit the field text, while
    // paste passes the clipboard text instead. The error flag is cleared first, so an earlier
    // invalid result does not stay on screen. Every valid branch empties the field.
    fun submit(text: String = input) {
        val services = context.services
        invalid = false
        when (val intent = ShareInput.classify(text)) {
            ShareInput.Invalid -> invalid = true

            is ShareInput.Instance -> {
                input = ""
                // The instance is not joined here. Writing the code into pendingJoin hands it to
                // whatever observes that value.
                services.sharedInstances.pendingJoin.value = intent.code
            }

            is ShareInput.Modpack -> {
                input = ""
                // A modpack share is only queued as a PendingImport.Share. The preview and the
                // install happen in the confirm dialog.
                services.modpacks.pending.value = PendingImport.Share(intent.code)
            }

            is ShareInput.LocalPack -> {
                input = ""
                // A path that is missing, or that names a directory, is reported through the
                // notifier with the path in the message. It is not routed.
                if (Files.isRegularFile(intent.path)) {
                    PackImport.route(services, intent.path)
                } else {
                    services.notifier.error(
                        UiText.of(ModpacksStrings.fileMissing, intent.path.toString()),
                    )
                }
            }

            is ShareInput.BareCode -> {
                // A bare code may name a modpack or a shared instance: the modpack shares are
                // asked first, the shared instances only if that lookup fails.
                input = ""
                // The lookups run in the composition's scope. If the card leaves composition, the
                // coroutine is cancelled and neither pending value is set.
                scope.launch {
                    // Only whether info throws matters; the returned info itself is discarded. Any
                    // exception counts as "not a pack".
                    val isPack = runCatching { services.modpacks.shares.info(intent.code) }.isSuccess
                    // exists is asked only after the pack lookup failed. If exists throws, that
                    // counts as false.
                    val isInstance = !isPack && runCatching {
                        services.sharedInstances.exists(intent.code)
                    }.getOrDefault(false)
                    // Trace: info throws and exists returns true, so the code goes to pendingJoin.
                    // If info succeeds, or info throws and exists is false or throws, the code is
                    // queued as a modpack share anyway.
                    when {
                        isInstance -> services.sharedInstances.pendingJoin.value = intent.code
                        else -> services.modpacks.pending.value = PendingImport.Share(intent.code)
                    }
                }
            }
        }
    }

    // Imports whatever the clipboard holds (text or a copied file), as long as it classifies
    // as a share input; otherwise reports an empty clipboard.
    fun pasteAndImport() {
        // classify runs here and again inside submit. An invalid clipboard is therefore reported
        // through the notifier, and it never sets the field's invalid flag.
        val clipboard = DesktopIntegration.readClipboardTextOrFile()
        if (clipboard.isNullOrBlank() || ShareInput.classify(clipboard) == ShareInput.Invalid) {
            context.services.notifier.error(UiText.of(ModpacksStrings.clipboardEmpty))
        } else {
            submit(clipboard)
        }
    }

    // The 240dp minimum height matches the file-picker card, so the two line up when they share a
    // row.
    Card(
        modifier = modifier.heightIn(min = 240.dp),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.Link,
                    contentDescription = null,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    ModpacksStrings.shareCodeTitle(),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text(
                ModpacksStrings.shareCodeBody(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                SharedInstancesStrings.instanceLinkHint(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Any edit clears the invalid flag, so the error text shows only until the user types
            // again.
            OutlinedTextField(
                value = input,
                onValueChange = {
                    input = it
                    invalid = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(ModpacksStrings.shareCodeLabel()) },
                singleLine = true,
                isError = invalid,
                supportingText = if (invalid) {
                    { Text(ModpacksStrings.invalidShare()) }
                } else {
                    null
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { submit() }),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FilledTonalButton(onClick = { pasteAndImport() }) {
                    Icon(
                        Icons.Outlined.ContentPaste,
                        null,
                        Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(ModpacksStrings.pasteAndImport())
                }
                OutlinedButton(
                    onClick = { submit() },
                    enabled = input.isNotBlank(),
                ) {
                    Text(ModpacksStrings.importCode())
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Confirmation dialog
// ---------------------------------------------------------------------------------------------

/**
 * Confirm step for a [PendingImport]: a preview of the pack is loaded in the background, and
 * installing is offered once that preview succeeded.
 */
@Composable
fun ImportConfirmDialog(
    context: FeatureContext,
    pending: PendingImport,
    onDismiss: () -> Unit,
) {
    val modpacks = context.services.modpacks
    // produceState starts at null, which means loading. It restarts whenever pending changes.
    // runCatching turns any thrown exception into a failed Result, so the dialog sees three
    // states: loading, failure or success.
    val preview by produceState<Result<PackPreview>?>(null, pending) {
        value = runCatching { modpacks.preview(pending) }
    }
    // The loaded result is passed into the private overload, so that overload only renders
    // whatever state it is given.
    ImportConfirmDialog(context, pending, preview, onDismiss)
}

@Composable
private fun ImportConfirmDialog(
    context: FeatureContext,
    pending: PendingImport,
    preview: Result<PackPreview>?,
    onDismiss: () -> Unit,
) {
    val modpacks = context.services.modpacks
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(Icons.Outlined.Inventory2, contentDescription = null)
        },
        title = {
            Text(
                text = preview?.getOrNull()?.name ?: ModpacksStrings.importTitle(),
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
                // A null result means the preview is still loading. A failure shows an error
                // banner. A success shows the pack details.
                if (result == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            Modifier.size(20.dp),
                            MaterialTheme.colorScheme.onSurfaceVariant,
                            2.dp,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(ModpacksStrings.readingPack())
                    }
                } else if (result.isFailure) {
                    // exceptionOrNull cannot be null inside this branch, because isFailure was
                    // checked.
                    ErrorBanner(result.exceptionOrNull()!!.toUiText().text())
                } else {
                    val p = result.getOrThrow()
                    // The summary is shown only when present and non-blank. An empty or whitespace
                    // summary adds no line.
                    p.summary?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    InfoLine(Icons.Outlined.Sell, ModpacksStrings.packVersion(), p.version)
                    InfoLine(Icons.Outlined.Category, ModpacksStrings.minecraft(), p.minecraftVersion)
                    InfoLine(
                        Icons.Outlined.Inventory2,
                        ModpacksStrings.loader(),
                        listOfNotNull(p.loader.displayName, p.loaderVersion).joinToString(" "),
                    )
                    InfoLine(Icons.Outlined.Description, ModpacksStrings.files(), p.files.toString())
                    // Share details appear only when the preview carries share data. The "shared
                    // by" line passes a null value, so it shows the label alone and only when the
                    // owner has a name.
                    p.share?.let { share ->
                        share.owner?.name?.let { InfoLine(Icons.Outlined.Person, ModpacksStrings.sharedBy(it), null) }
                        InfoLine(Icons.Outlined.Storage, ModpacksStrings.size(), Formatters.bytes(share.sizeBytes))
                    }
                    // Where the pack's files come from.
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(
                            Icons.Outlined.VerifiedUser,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp).padding(top = 2.dp),
                            tint = MaterialTheme.extended.accent,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (p.enzpack) EnzpackStrings.importSources(p.downloads, p.stored)
                            else ModpacksStrings.filesFromHosts(p.downloads),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        },
        confirmButton = {
            AccentButton(
                ModpacksStrings.installAsInstance(),
                onClick = {
                    modpacks.install(pending, preview?.getOrNull())
                    onDismiss()
                },
                enabled = preview?.isSuccess == true,
                leadingIcon = Icons.Outlined.Download,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(CommonStrings.cancel())
            }
        },
    )
}

@Composable
private fun InfoLine(icon: ImageVector, label: String, value: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(10.dp))
        // The label takes all the remaining width through weight(1f), which pushes the value to
        // the end of the row. The value is cut to one line with an ellipsis, and a null value
        // leaves only the label.
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        if (value != null) {
            Text(
                value,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
