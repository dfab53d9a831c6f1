package com.allavel.launcher.features.modpacks.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.features.modpacks.PackPreview
import com.allavel.launcher.features.modpacks.PendingImport
import com.allavel.launcher.features.modpacks.enzpack.EnzpackStrings
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.modpacks.share.ShareInput
import com.allavel.launcher.features.sharedinstances.SharedInstancesStrings
import com.allavel.launcher.features.sharedinstances.sharedInstances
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
import kotlinx.coroutines.launch
import java.nio.file.Files

@Composable
fun ImportPanel(context: FeatureContext, modifier: Modifier = Modifier) {
    val modpacks = context.services.modpacks
    val running by context.services.tasks.tasks.collectAsState()
    // Only tasks in the "modpack" group are shown here. With none running, the progress card is
    // left out entirely.
    val tasks = running.values.filter { it.group == "modpack" }
    val compact = context.windowSize.isCompact
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (tasks.isNotEmpty()) RunningInstalls(tasks)
        // Drop target + share-code side by side on desktop, stacked when compact.
        if (compact) {
            DropZone(context, Modifier.fillMaxWidth())
            ShareCodeCard(context, Modifier.fillMaxWidth())
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Equal weights give the drop zone and share card half the row each.
                DropZone(context, Modifier.weight(1f))
                ShareCodeCard(context, Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun RunningInstalls(tasks: List<BackgroundTask>) {
    Card(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionTitle(ModpacksStrings.runningInstalls())
            for (task in tasks) {
                LabeledProgress(
                    task.title.text(),
                    task.fraction,
                    stage = (task.stage ?: UiText.of(ModpacksStrings.preparing)).text(),
                )
            }
        }
    }
}

/**
 * Dashed-outline drop target; its button opens a file picker for pack archives.
 */
@Composable
private fun DropZone(context: FeatureContext, modifier: Modifier) {
    // The color is read here, during composition, because the drawBehind block runs in a draw
    // scope where theme values can't be read.
    val border = MaterialTheme.colorScheme.outline
    // The title is resolved during composition and captured by the click handler, which runs
    // outside composition.
    val title = ModpacksStrings.fileChooserTitle()
    Surface(
        modifier
            .heightIn(min = 240.dp)
            .drawBehind {
                drawRoundRect(
                    color = border,
                    cornerRadius = CornerRadius(16.dp.toPx(), 16.dp.toPx()),
                    style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10.dp.toPx(), 8.dp.toPx()))),
                )
            },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            Modifier.padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                Modifier.size(64.dp),
                shape = MaterialTheme.shapes.extraLarge,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.Settings, null, modifier = Modifier.size(30.dp))
                }
            }
            Text(ModpacksStrings.dropTitle(), style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            Text(
                ModpacksStrings.dropBody(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(4.dp))
            // A cancelled picker returns null and nothing happens. Only these three archive
            // extensions are offered.
            FilledTonalButton(onClick = {
                val path = FilePickers.openFile(title, setOf("enzpack", "mrpack", "zip"))
                if (path != null) PackImport.route(context.services, path)
            }) {
                Text(ModpacksStrings.chooseFile())
            }
        }
    }
}

/**
 * Share-code entry. What you type or paste is sorted by [ShareInput]:
 *  - [ShareInput.Instance] — queued as a shared-instance join.
 *  - [ShareInput.Modpack] — queued as a pack import.
 *  - [ShareInput.LocalPack] — nothing to download; the file is handed straight to the import flow.
 *  - [ShareInput.BareCode] — checked against packs first, then shared instances.
 */
@Composable
private fun ShareCodeCard(context: FeatureContext, modifier: Modifier) {
    var input by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    fun submit(text: String) {
        val services = context.services
        // Clears any earlier error before the new text is classified, so a stale message never
        // outlives a successful submit.
        invalid = false
        when (val share = ShareInput.classify(text)) {
            // The input is kept on Invalid so it can be corrected. Every recognized kind clears
            // it.
            ShareInput.Invalid -> invalid = true
            is ShareInput.Instance -> {
                input = ""
                services.sharedInstances.pendingJoin.value = share.code
            }
            is ShareInput.Modpack -> {
                input = ""
                services.modpacks.pending.value = PendingImport.Share(share.code)
            }
            is ShareInput.LocalPack -> {
                input = ""
                // Only an existing regular file is imported. A missing path or a directory gets an
                // error naming the path.
                if (Files.isRegularFile(share.path)) PackImport.route(services, share.path)
                else services.notifier.error(UiText.of(ModpacksStrings.fileMissing, share.path.toString()))
            }
            is ShareInput.BareCode -> {
                // The field is cleared right away, before the background probe decides where the
                // code goes.
                input = ""
                // A bare code may name either a pack or a shared instance; probe both.
                scope.launch {
                    // Any failure from the pack lookup, including a network error, counts as "not
                    // a pack". The instance check then runs only when no pack matched.
                    val isPack = runCatching { services.modpacks.shares.info(share.code) }.isSuccess
                    val isInstance = !isPack && runCatching {
                        // A failed existence check counts as false, so a code neither lookup
                        // confirms still falls through to the pack import below. Any error then
                        // shows up in that import's preview.
                        services.sharedInstances.exists(share.code)
                    }.getOrDefault(false)
                    when {
                        isInstance -> services.sharedInstances.pendingJoin.value = share.code
                        else -> services.modpacks.pending.value = PendingImport.Share(share.code)
                    }
                }
            }
        }
    }
    fun pasteAndImport() {
        val text = DesktopIntegration.readClipboardTextOrFile()
        // Clipboard content that isn't a recognizable share reference never feeds an import.
        if (text.isNullOrBlank() || ShareInput.classify(text) is ShareInput.Invalid) {
            context.services.notifier.error(UiText.of(ModpacksStrings.clipboardEmpty))
        } else submit(text)
    }
    Card(
        modifier.heightIn(min = 240.dp),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Link, null)
                Spacer(Modifier.width(10.dp))
                Text(ModpacksStrings.shareCodeTitle(), style = MaterialTheme.typography.titleMedium)
            }
            Text(
                ModpacksStrings.shareCodeBody(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                SharedInstancesStrings.instanceLinkHint(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = input,
                onValueChange = {
                    input = it
                    invalid = false
                },
                singleLine = true,
                isError = invalid,
                label = { Text(ModpacksStrings.shareCodeLabel()) },
                supportingText = if (invalid) {
                    { Text(ModpacksStrings.shareCodeInvalid()) }
                } else null,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { submit(input) }),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(onClick = { pasteAndImport() }) { Text(EnzpackStrings.pasteAndImport()) }
                // Only the button is gated on blank input. The keyboard Go action submits whatever
                // is typed and leaves the decision to classify().
                OutlinedButton(onClick = { submit(input) }, enabled = input.isNotBlank()) {
                    Icon(Icons.Outlined.VerifiedUser, null)
                    Spacer(Modifier.width(6.dp))
                    Text(ModpacksStrings.importAction())
                }
            }
        }
    }
}

/** Confirm dialog for a pending import; the pack preview is loaded before install is offered. */
@Composable
fun ImportConfirmDialog(context: FeatureContext, pending: PendingImport, onDismiss: () -> Unit) {
    val modpacks = context.services.modpacks
    // The result stays null while the preview loads. A thrown error becomes a failed Result and is
    // shown as a banner instead of escaping. The producer restarts whenever pending changes.
    val preview by produceState<Result<PackPreview>?>(null, pending) {
        value = runCatching { modpacks.preview(pending) }
    }
    // The public overload owns the loading state, and the private one only renders the given
    // Result.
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
        confirmButton = {
            AccentButton(
                ModpacksStrings.installAsInstance(),
                onClick = {
                    modpacks.install(pending, preview?.getOrNull())
                    onDismiss()
                },
                icon = Icons.Outlined.Download,
                enabled = preview != null && preview.isSuccess,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        icon = { Icon(Icons.Outlined.Inventory2, null) },
        title = {
            Text(
                preview?.getOrNull()?.name ?: ModpacksStrings.importTitle(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        text = {
            Column(Modifier.widthIn(340.dp, 480.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when {
                    preview == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            Modifier.size(20.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(ModpacksStrings.readingPack())
                    }
                    // exceptionOrNull() is non-null whenever isFailure is true, so the assertion
                    // holds on this branch.
                    preview.isFailure -> ErrorBanner(preview.exceptionOrNull()!!.toUiText().text())
                    else -> {
                        // The branches above have already ruled out null and failure, so this
                        // returns the loaded preview.
                        val pkg = preview.getOrThrow()
                        // A blank summary is hidden rather than shown as an empty line.
                        pkg.summary?.takeIf { it.isNotBlank() }?.let {
                            Text(it, style = MaterialTheme.typography.bodyMedium)
                        }
                        InfoLine(Icons.Outlined.Sell, ModpacksStrings.packVersion(), pkg.version)
                        InfoLine(Icons.Outlined.Category, ModpacksStrings.minecraft(), pkg.minecraftVersion)
                        InfoLine(
                            Icons.Outlined.Inventory2,
                            ModpacksStrings.loader(),
                            listOfNotNull(pkg.loader.displayName, pkg.loaderVersion).joinToString(" "),
                        )
                        InfoLine(Icons.Outlined.Description, ModpacksStrings.files(), pkg.files.toString())
                        // The owner and download size only appear when the preview carries share
                        // data.
                        pkg.share?.let { share ->
                            share.owner?.name?.let {
                                // A null value renders the label alone, with no value text on the
                                // right.
                                InfoLine(Icons.Outlined.Person, ModpacksStrings.sharedBy(it), null)
                            }
                            InfoLine(Icons.Outlined.Storage, ModpacksStrings.size(), Formatters.bytes(share.sizeBytes))
                        }
                        Row(verticalAlignment = Alignment.Top) {
                            Icon(
                                Icons.Outlined.VerifiedUser,
                                null,
                                Modifier.size(16.dp).padding(top = 2.dp),
                                tint = MaterialTheme.extended.accent,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                if (pkg.enzpack) EnzpackStrings.importSources(pkg.downloads, pkg.stored)
                                else ModpacksStrings.filesFromHosts(pkg.downloads),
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

@Composable
private fun InfoLine(icon: ImageVector, label: String, value: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icons have no content description, so the label text carries the meaning.
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(10.dp))
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // A null value leaves the label alone, taking the full row width.
        value?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
