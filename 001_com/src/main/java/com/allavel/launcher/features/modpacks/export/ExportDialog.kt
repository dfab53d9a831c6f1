/*
 * Shows a modal dialog that collects export settings for one instance and, on confirm, asks for a
 * destination file and hands everything to InstanceExportService. Format, include options, name,
 * version and author are held in remembered Compose state local to the dialog. The format radio
 * buttons both change that state and decide which extra fields appear. The confirm path turns the
 * name into a file name, asks FilePickers for a path, starts the export on services.tasks and then
 * dismisses the dialog.
 */
package com.allavel.launcher.features.modpacks.export

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.modpacks.enzpack.EnzpackStrings
import com.allavel.launcher.features.safety.LicenceCheckSection
import com.allavel.launcher.features.safety.SafetyStrings
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The export dialog for an instance: a format picker, the include-option filters, CurseForge extras,
 * and naming; the licence-check section is shown when that beta feature is enabled.
 */
@Composable
fun ExportInstanceDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    val services: AppServices = context.services
    // Starts as ENZPACK each time the dialog enters composition; remember keeps values only across
    // recompositions, so reopening the dialog resets every field.
    var format by remember { mutableStateOf(ExportFormat.ENZPACK) }
    // Each CheckRow replaces this with a copy that has one flag changed, so every toggle assigns a
    // new ExportOptions and triggers recomposition.
    var options by remember { mutableStateOf(ExportOptions()) }
    // Seeded from the instance name; the confirm button stays disabled while this is blank or
    // whitespace.
    var name by remember { mutableStateOf(instance.name) }
    // The same default is reused as the fallback in the suggested file name when the version field
    // is left blank.
    var version by remember { mutableStateOf("1.0.0") }
    // Editable only while CURSEFORGE is selected, but it is trimmed and passed in ExportMeta for
    // every format, so text typed earlier is kept after switching formats.
    var author by remember { mutableStateOf("") }
    // Resolved during composition and captured by the click handler below.
    val saveTitle = ExportStrings.saveTitle()

    // On confirm, the trimmed name loses every run of characters other than letters, digits, dot,
    // underscore, space and hyphen, and an empty result becomes "instance". For example, " My
    // Pack! v2 " with version "2.0" gives "My Pack v2-2.0." plus format.extension, while PRISM
    // gives "My Pack v2.zip" without the version. If the picker returns null, the handler returns
    // early, so nothing is started and the dialog stays open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank(),
                onClick = {
                    val safe = name.trim().replace(Regex("[^A-Za-z0-9._ -]+"), "").ifBlank { "instance" }
                    val suggested =
                        if (format == ExportFormat.PRISM) "$safe.zip"
                        else "$safe-${version.trim().ifBlank { "1.0.0" }}.${format.extension}"
                    val dest = FilePickers.saveFile(saveTitle, suggested, extension = format.extension) ?: return@TextButton
                    InstanceExportService.of(services).start(
                        tasks = services.tasks,
                        instance = instance,
                        format = format,
                        options = options,
                        meta = ExportMeta(name.trim(), version.trim(), author.trim()),
                        out = dest,
                    )
                    onDismiss()
                },
            ) { Text(SafetyStrings.exportAction()) }
        },
        dismissButton = { TextButton(onDismiss) { Text(SafetyStrings.cancel()) } },
        title = { Text(ExportStrings.title()) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 360.dp, max = 480.dp).heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Selecting a radio row only updates local state; nothing is exported until
                // confirm.
                Text(ExportStrings.format(), style = MaterialTheme.typography.labelLarge)
                RadioRow(format == ExportFormat.ENZPACK, EnzpackStrings.formatEnzpack()) { format = ExportFormat.ENZPACK }
                RadioRow(format == ExportFormat.MRPACK, ExportStrings.formatMrpack()) { format = ExportFormat.MRPACK }
                RadioRow(format == ExportFormat.CURSEFORGE, ExportStrings.formatCurseForge()) { format = ExportFormat.CURSEFORGE }
                RadioRow(format == ExportFormat.PRISM, ExportStrings.formatPrism()) { format = ExportFormat.PRISM }

                Text(ExportStrings.include(), style = MaterialTheme.typography.labelLarge)
                CheckRow(options.configs, ExportStrings.configs()) { options = options.copy(configs = it) }
                CheckRow(options.resourcePacks, ExportStrings.resourcePacks()) { options = options.copy(resourcePacks = it) }
                CheckRow(options.shaderPacks, ExportStrings.shaderPacks()) { options = options.copy(shaderPacks = it) }
                CheckRow(options.options, ExportStrings.options()) { options = options.copy(options = it) }
                CheckRow(options.worlds, ExportStrings.worlds()) { options = options.copy(worlds = it) }
                // The unlisted-mods flag can only be toggled here, but its value stays in options
                // and is still passed to the export after switching to another format.
                if (format == ExportFormat.CURSEFORGE) {
                    CheckRow(options.includeUnlistedMods, ExportStrings.unlisted()) { options = options.copy(includeUnlistedMods = it) }
                }
                IconNote(Icons.Outlined.Info, ExportStrings.modsNote())

                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(ExportStrings.name()) },
                    singleLine = true,
                )
                // PRISM hides the version field, matching its suggested file name, which has no
                // version; the stored value still goes into ExportMeta.
                if (format != ExportFormat.PRISM) {
                    OutlinedTextField(
                        value = version,
                        onValueChange = { version = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(ExportStrings.version()) },
                        singleLine = true,
                    )
                }
                if (format == ExportFormat.CURSEFORGE) {
                    OutlinedTextField(
                        value = author,
                        onValueChange = { author = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(ExportStrings.author()) },
                        singleLine = true,
                    )
                }

                // Licence check (beta feature).
                if (rememberBeta(BetaFeature.LICENCE_CHECK)) {
                    // Takes the current format and options, so it recomposes with every change to
                    // either.
                    LicenceCheckSection(services, instance, format, options)
                }
            }
        },
    )
}
