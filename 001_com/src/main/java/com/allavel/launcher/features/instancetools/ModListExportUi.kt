/*
 * Shows a share button that opens a dialog for exporting an instance's content list, either to the
 * clipboard or to a chosen file. The dialog keeps the chosen format and set of content kinds, and
 * filters the snapshot's files into entries whenever the snapshot or the kinds change. Both
 * actions build the same text through `rendered`. Copying runs at once in the click handler.
 * Saving asks for a target first, then writes it in a coroutine on the IO dispatcher and reports
 * the result through the notifier.
 */
package com.allavel.launcher.features.instancetools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentSnapshot
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext

import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Toolbar button that opens the export dialog; disabled until the content snapshot is known. */
@Composable
fun ExportModListButton(context: FeatureContext, instance: Instance, snapshot: ContentSnapshot?) {
    var open by remember { mutableStateOf(false) }
    TooltipIconButton(
        imageVector = Icons.Outlined.IosShare,
        description = InstanceToolsStrings.exportList(),
        onClick = { open = true },
        enabled = snapshot != null,
    )
    // `open` is not reset if the snapshot turns null while the dialog is up, so the dialog hides
    // and reappears once a snapshot is back.
    if (open && snapshot != null) {
        ExportModListDialog(context, instance, snapshot) { open = false }
    }
}

/**
 * Choose a format + which kinds, then export — written to a file or copied to the clipboard.
 *
 * The dialog closes only once the list has been copied or saved.
 */
@Composable
fun ExportModListDialog(
    context: FeatureContext,
    instance: Instance,
    snapshot: ContentSnapshot,
    onDismiss: () -> Unit,
) {
    val services = context.services
    // Captured here so the click handlers, which run outside composition, render in the current
    // language.
    val lang = LocalLanguage.current
    var format by remember { mutableStateOf(ModListFormat.TEXT) }
    // Starts with mods only. Toggling uses set plus and minus, so repeated checks or unchecks
    // cannot duplicate or fail.
    var kinds by remember { mutableStateOf(setOf(ContentKind.MODS)) }
    // Scoped to this dialog's composition, so a pending save coroutine is cancelled if the dialog
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Recomputed only when the snapshot or kinds change. A format change alters only the rendered
    // text, not which entries exist. When no kinds are checked or nothing matches, the list is
    // empty and both export buttons are disabled.
    val entries = remember(snapshot, kinds) { ModListExport.entries(snapshot.files, kinds) }
    // Resolved during composition and captured by the save handler for the file picker title.
    val saveTitle = InstanceToolsStrings.exportTitle()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    DesktopIntegration.copyToClipboard(rendered(entries, lang, instance, format))
                    services.notifier.info(UiText.of(InstanceToolsStrings.copied, entries.size))
                    onDismiss()
                },
                enabled = entries.isNotEmpty(),
                colors = accentButtonColors(),
            ) { Text(InstanceToolsStrings.copy()) }
        },
        dismissButton = {
            // Save to a file: the dialog closes only once the file is written, so nothing is
            // lost if the picker or the write fails.
            TextButton(
                onClick = {
                    val text = rendered(entries, lang, instance, format)
                    FilePickers.saveFile(saveTitle, "${safeName(instance.name)}-content.${format.extension}", extension = format.extension)
                        ?.let { target ->
                            scope.launch {
                                // The write exception is caught rather than thrown, so a failed
                                // write only produces an error notice and leaves the dialog open
                                // for another try.
                                val written = runCatching { withContext(Dispatchers.IO) { Files.writeString(target, text) } }
                                written
                                    .onSuccess {
                                        // Reports just the file name, not the full path.
                                        services.notifier.info(UiText.of(InstanceToolsStrings.savedTo, target.fileName.toString()))
                                        onDismiss()
                                    }.onFailure { services.notifier.error(it.toUiText()) }
                            }
                        }
                },
                enabled = entries.isNotEmpty(),
            ) { Text(InstanceToolsStrings.saveFile()) }
            TextButton(onDismiss) { Text(CommonStrings.cancel()) }
        },
        title = { Text(InstanceToolsStrings.exportTitle()) },
        text = {
            Column(Modifier.widthIn(min = 320.dp, max = 460.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SectionTitle(InstanceToolsStrings.format())
                // One radio row per format constant, in declaration order.
                ModListFormat.entries.forEach {
                    RadioRow(selected = format == it, label = it.title(), onClick = { format = it })
                }
                // The header counts the filtered entries for the checked kinds. Each row below
                // shows its kind's full snapshot count, whether it is checked or not.
                SectionTitle(InstanceToolsStrings.exportItems(entries.size))
                // Only these three kinds can be chosen here, whatever other kinds the snapshot
                // holds.
                listOf(
                    ContentKind.MODS to InstanceToolsStrings.includeMods,
                    ContentKind.RESOURCE_PACKS to InstanceToolsStrings.includeResourcePacks,
                    ContentKind.SHADERS to InstanceToolsStrings.includeShaders,
                ).forEach { (kind, label) ->
                    CheckRow(
                        checked = kind in kinds,
                        label = "${label()} · ${snapshot.ofKind(kind).size}",
                        onCheckedChange = { kinds = if (it) kinds + kind else kinds - kind },
                    )
                }
            }
        },
    )
}

/** A filesystem-safe stem for the saved file, from the instance name. */
fun safeName(name: String): String =
    name.map { if (it.isLetterOrDigit() || it in "-_ ") it else '_' }.joinToString("").trim().replace(' ', '-').take(60).ifEmpty { "instance" }

/**
 * Fills the localized list title with the instance name and passes it to the renderer. Copy and
 * save both call this, so their output matches for the same selections.
 */
private fun rendered(entries: List<ModListEntry>, language: Language, instance: Instance, format: ModListFormat): String =
    ModListExport.render(entries, format, InstanceToolsStrings.listTitle.resolve(language, instance.name), language)
