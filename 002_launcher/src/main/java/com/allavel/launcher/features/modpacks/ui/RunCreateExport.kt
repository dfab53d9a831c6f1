package com.allavel.launcher.features.modpacks.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modpacks.ModpackServices
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.features.modpacks.enzpack.EnzpackTexts
import com.allavel.launcher.features.modpacks.export.CurseForgePackExporter
import com.allavel.launcher.features.modpacks.export.ExportFormat
import com.allavel.launcher.features.modpacks.export.ExportMeta
import com.allavel.launcher.features.modpacks.export.ExportOptions
import com.allavel.launcher.features.modpacks.export.InstanceExportService
import com.allavel.launcher.features.modpacks.mrpack.PackMeta
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import java.nio.file.Files
import java.nio.file.Path

/** Creates the pack according to [chosen] and reports the outcome. */
private suspend fun runCreateExport(
    services: AppServices,
    instance: Instance,
    chosen: ExportFormat,
    modpacks: ModpackServices,
    selected: SnapshotStateList<String>,
    out: Path,
    nameState: MutableState<String>,
    versionState: MutableState<String>,
    summaryState: MutableState<String>,
    resultState: MutableState<CreateResult?>,
    errorState: MutableState<UiText?>,
    exportingState: MutableState<Boolean>,
) {
    try {
        val gameDir = services.instances.gameDir(instance.id)
        // Surrounding whitespace in the name, version and summary fields never reaches the pack
        // metadata.
        val meta = PackMeta(
            nameState.value.trim(),
            versionState.value.trim(),
            summaryState.value.trim(),
        )
        val result = when (chosen) {
            ExportFormat.ENZPACK -> {
                // The instance's own (custom) icon, if it uses one, to carry into the package.
                val custom = services.paths.customIcon(instance.id)
                // Only a custom icon that exists as a regular file is packaged; otherwise no icon
                // is passed.
                val icon = if (instance.icon == "custom" && Files.isRegularFile(custom)) custom else null
                // toList() hands the exporter a copy, so toggling checkboxes during export cannot
                // change its input.
                val r = modpacks.enzpackExporter.export(instance, gameDir, selected.toList(), meta, out, icon)
                CreateResult(r.file, EnzpackTexts.done(r), fullGame = true)
            }
            ExportFormat.CURSEFORGE -> {
                val exporter = CurseForgePackExporter(
                    InstanceExportService.curseForgeLookup(services.content.identities, services.curseforgeApi),
                )
                // ExportMeta takes a non-null summary, so a missing one becomes an empty string.
                val cfMeta = ExportMeta(meta.name, meta.version, summary = meta.summary ?: "")
                val r = exporter.export(instance, gameDir, selected.toList(), cfMeta, ExportOptions(), out)
                CreateResult(r.file, InstanceExportService.doneText(r), fullGame = false)
            }
            else -> {
                val r = modpacks.exporter.export(instance, gameDir, selected.toList(), meta, out)
                var text = UiText.of(ModpacksStrings.exported, r.file.fileName.toString(), r.referenced, r.overrides)
                // The note about secrets left out is added only when some were.
                if (r.secrets.isNotEmpty()) {
                    text += UiText.Raw(" ") + UiText.of(CommonStrings.secretsLeftOut, r.secrets.joinToString())
                }
                CreateResult(r.file, text, fullGame = true)
            }
        }
        resultState.value = result
    } catch (t: Throwable) {
        // Every failure is shown as an error, and resultState keeps its previous value.
        errorState.value = t.toUiText()
    } finally {
        // The exporting flag is cleared after both success and failure.
        exportingState.value = false
    }
}
