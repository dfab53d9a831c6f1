package com.allavel.launcher.features.modpacks.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.features.modpacks.enzpack.EnzpackStrings
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.modpacks.export.ExportFormat
import com.allavel.launcher.features.modpacks.export.ExportOptions
import com.allavel.launcher.features.safety.LicenceCheckSection
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.features.modpacks.export.ExportStrings
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.modpacks.mrpack.ExportCandidate
import com.allavel.launcher.features.modpacks.mrpack.ExportCategory
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.InstanceChoiceRow
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch
import java.nio.file.Path

/**
 * Create tab: pick an instance, a format, the pack's name, version and summary and the files it
 * carries, then save the pack. A pack that can be shared offers to open it in the Share tab
 * ([onShare]).
 */
@Composable
internal fun CreatePanel(
    context: FeatureContext,
    instanceId: String?,
    onShare: (Path) -> Unit,
    modifier: Modifier = Modifier,
) {
    val services = context.services
    val modpacks = services.modpacks
    val all = services.instances.instances
    var chosenId by remember { mutableStateOf(instanceId ?: all.firstOrNull()?.id) }
    val instance = all.firstOrNull { it.id == chosenId }

    var format by remember { mutableStateOf(ExportFormat.ENZPACK) }
    val nameState = remember(instance?.id) { mutableStateOf(instance?.name.orEmpty()) }
    val versionState = remember(instance?.id) { mutableStateOf("1.0.0") }
    val summaryState = remember(instance?.id) { mutableStateOf("") }
    val resultState = remember(instance?.id) { mutableStateOf<CreateResult?>(null) }
    val errorState = remember(instance?.id) { mutableStateOf<UiText?>(null) }
    val exportingState = remember { mutableStateOf(false) }
    val selected = remember(instance?.id) { mutableStateListOf<String>() }
    var candidates by remember(instance?.id) { mutableStateOf<List<ExportCandidate>?>(null) }
    val scope = rememberCoroutineScope()
    val saveTitle = ModpacksStrings.saveTitle()

    // The candidate list is read again for each instance; the files a pack usually carries start
    // selected.
    LaunchedEffect(instance?.id) {
        val current = instance ?: return@LaunchedEffect
        val found = runCatching { loadExportCandidates(modpacks, services, current) }
            .onFailure { errorState.value = it.toUiText() }
            .getOrDefault(emptyList())
        selected.clear()
        selected.addAll(found.filter { it.selectedByDefault }.map { it.path })
        candidates = found
    }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (all.isEmpty() || instance == null) {
            EmptyState(Icons.Outlined.Inventory2, ModpacksStrings.createTitle(), ModpacksStrings.noInstances())
            return@Column
        }
        Card(
            modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(ModpacksStrings.createTitle(), style = MaterialTheme.typography.titleMedium)

                Text(ModpacksStrings.sourceInstance(), style = MaterialTheme.typography.labelLarge)
                all.forEach { i ->
                    InstanceChoiceRow(i, selected = i.id == instance.id, onClick = { chosenId = i.id })
                }

                Text(ExportStrings.format(), style = MaterialTheme.typography.labelLarge)
                RadioRow(format == ExportFormat.ENZPACK, EnzpackStrings.formatEnzpack()) { format = ExportFormat.ENZPACK }
                RadioRow(format == ExportFormat.MRPACK, ExportStrings.formatMrpack()) { format = ExportFormat.MRPACK }
                RadioRow(format == ExportFormat.CURSEFORGE, ExportStrings.formatCurseForge()) { format = ExportFormat.CURSEFORGE }

                OutlinedTextField(
                    value = nameState.value,
                    onValueChange = { nameState.value = it },
                    label = { Text(ModpacksStrings.packName()) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = versionState.value,
                    onValueChange = { versionState.value = it },
                    label = { Text(ModpacksStrings.packVersionField()) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = summaryState.value,
                    onValueChange = { summaryState.value = it },
                    label = { Text(ModpacksStrings.packSummary()) },
                    modifier = Modifier.fillMaxWidth(),
                )
                IconNote(Icons.Outlined.Info, ModpacksStrings.exportHint())
                // Licence check before the pack is saved (beta feature), as in the instance's export.
                if (rememberBeta(BetaFeature.LICENCE_CHECK)) {
                    LicenceCheckSection(services, instance, format, ExportOptions(), selected.toList())
                }
            }
        }

        // The files of the instance, grouped by category, each with its own checkbox.
        val files = candidates
        if (files != null) {
            Column(Modifier.widthIn(max = 720.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(ModpacksStrings.included(), style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    Text(
                        ModpacksStrings.selectedCount(selected.size, files.size),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TextButton(onClick = { selected.clear(); selected.addAll(files.map { it.path }) }) { Text(ModpacksStrings.selectAll()) }
                    TextButton(onClick = { selected.clear() }) { Text(ModpacksStrings.selectNone()) }
                }
                if (files.isEmpty()) Text(ModpacksStrings.emptyInstance(), style = MaterialTheme.typography.bodyMedium)
                ExportCategory.entries.forEach { category ->
                    val inCategory = files.filter { it.category == category }
                    if (inCategory.isNotEmpty()) {
                        Text(ModpacksStrings.category(category)(), style = MaterialTheme.typography.labelLarge)
                        inCategory.forEach { file ->
                            CheckRow(file.path in selected, file.path, onCheckedChange = FileItemToggle(selected, file))
                        }
                    }
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            AccentButton(
                text = if (exportingState.value) ModpacksStrings.exporting() else ModpacksStrings.saveTitle(),
                onClick = {
                    val safe = nameState.value.trim().replace(Regex("[^A-Za-z0-9._ -]+"), "").ifBlank { "modpack" }
                    val suggested = "$safe-${versionState.value.trim().ifBlank { "1.0.0" }}.${format.extension}"
                    val out = FilePickers.saveFile(saveTitle, suggested, extension = format.extension) ?: return@AccentButton
                    exportingState.value = true
                    resultState.value = null
                    errorState.value = null
                    scope.launch {
                        runCreateExport(
                            services, instance, format, modpacks, selected, out,
                            nameState, versionState, summaryState, resultState, errorState, exportingState,
                        )
                    }
                },
                enabled = !exportingState.value && selected.isNotEmpty() && nameState.value.isNotBlank(),
            )
        }

        errorState.value?.let { ErrorBanner(it.text()) }
        resultState.value?.let { result ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(result.text.text(), style = MaterialTheme.typography.bodyMedium)
                Row {
                    OutlinedButton(onClick = { result.file.parent?.let(DesktopIntegration::openFolder) }) {
                        Icon(Icons.Outlined.FolderOpen, null)
                        Spacer(Modifier.width(6.dp))
                        Text(ModpacksStrings.showFile())
                    }
                    if (result.shareable) {
                        Spacer(Modifier.width(8.dp))
                        OutlinedButton(onClick = { onShare(result.file) }) {
                            Icon(Icons.Outlined.Share, null)
                            Spacer(Modifier.width(6.dp))
                            Text(ModpacksStrings.shareExported())
                        }
                    }
                }
            }
        }
    }
}
