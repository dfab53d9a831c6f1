/*
 * Writes an instance's selected files as a modpack, picking one of three export paths by format,
 * and reports the outcome through Compose state holders. The form fields come in as mutable
 * states, and their trimmed values become the pack metadata that every branch uses. Each branch
 * builds a CreateResult holding the written file, a completion message and a shareable flag.
 */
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

/** Runs the export in the chosen format into the target and fills state.
 *  Any throwable becomes the error text; the exporting flag is always cleared. */
internal suspend fun runCreateExport(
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
        // Whitespace is trimmed before the values reach any exporter, so "  My Pack " is exported
        // as "My Pack".
        val name = nameState.value.trim()
        val version = versionState.value.trim()
        val summary = summaryState.value.trim()
        val meta = PackMeta(name = name, version = version, summary = summary)
        // Any format other than ENZPACK or CURSEFORGE falls through to the else branch and the
        // general exporter from ModpackServices.
        val result: CreateResult = when (chosen) {
            ExportFormat.ENZPACK -> {
                // The custom instance icon travels with the pack only when the
                // asset actually exists.
                val customIcon = services.paths.customIcon(instance.id)
                // takeIf yields null unless the icon is marked "custom" and the file exists, so
                // otherwise the exporter receives null.
                val iconFile = customIcon.takeIf {
                    instance.icon == "custom" &&
                        Files.isRegularFile(it)
                }
                // toList passes a plain copy of the current selection instead of the observable
                // list itself.
                val r = modpacks.enzpackExporter.export(
                    instance, gameDir, selected.toList(), meta, out, iconFile,
                )
                CreateResult(r.file, EnzpackTexts.done(r), shareable = true)
            }
            ExportFormat.CURSEFORGE -> {
                // A fresh exporter is built on each call, with a lookup that draws on content
                // identities and the CurseForge API.
                val exporter = CurseForgePackExporter(
                    InstanceExportService.curseForgeLookup(
                        services.content.identities,
                        services.curseforgeApi,
                    ),
                )
                val r = exporter.export(
                    instance,
                    gameDir,
                    selected.toList(),
                    ExportMeta(meta.name, meta.version, summary = meta.summary ?: ""),
                    ExportOptions(),
                    out,
                )
                // CurseForge results are the only ones marked as not shareable.
                CreateResult(r.file, InstanceExportService.doneText(r), shareable = false)
            }
            else -> {
                val r = modpacks.exporter.export(instance, gameDir, selected.toList(), meta, out)
                var text = UiText.of(
                    ModpacksStrings.exported, r.file.fileName.toString(), r.referenced, r.overrides,
                )
                // Left-out secret names are appended after a space, joined with ", ", so ["a","b"]
                // adds "a, b".
                if (r.secrets.isNotEmpty()) {
                    text = text +
                        UiText.Raw(" ") +
                        UiText.of(CommonStrings.secretsLeftOut, r.secrets.joinToString())
                }
                CreateResult(r.file, text, shareable = true)
            }
        }
        // This is set only after the export finishes, so a failure leaves the result state as it
        // was.
        resultState.value = result
    } catch (e: Throwable) {
        errorState.value = e.toUiText()
    } finally {
        // This runs on success and on failure, so the UI always leaves its exporting state.
        exportingState.value = false
    }
}
