package com.allavel.launcher.features.importer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.importer.ExternalLauncher
import com.allavel.launcher.features.importer.FoundInstance
import com.allavel.launcher.features.importer.ImportMeasure
import com.allavel.launcher.features.importer.ImporterStrings
import com.allavel.launcher.features.importer.InstanceChoice
import com.allavel.launcher.features.importer.ItemStatus
import com.allavel.launcher.features.importer.MigrationPlan
import com.allavel.launcher.features.importer.SourceScan
import com.allavel.launcher.features.importer.launcherImport
import com.allavel.launcher.features.servers.nbt.SavedServer
import com.allavel.launcher.features.servers.nbt.ServersDat
import com.allavel.launcher.features.settings.SettingsCard
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The one-time prompt of the first start: looks for other launchers in the background and, when
 * it finds instances to import, offers the migration wizard. Once offered (accepted or dismissed)
 * it never comes back; it can still be opened from Settings › Import.
 */
@Composable
fun MigrationPromptHost(features: FeatureContext) {
    val services = features.services
    val settings by services.settings.state.collectAsState()
    if (settings.migrationPromptDone || !rememberBeta(BetaFeature.IMPORT_LAUNCHERS)) return
    var found by remember { mutableStateOf<List<SourceScan>?>(null) }
    LaunchedEffect(Unit) { found = withContext(Dispatchers.IO) { migrationPromptHostFound(services) } }
    val scans = found ?: return
    // Nothing importable found: the prompt was not offered, so it stays armed for a later start.
    if (scans.none { scan -> scan.instances.any { it.problem == null } }) return
    MigrationWizard(features, scans, firstRun = true) {
        services.settings.update { it.copy(migrationPromptDone = true) }
    }
}

/**
 * Settings › Storage & import: opens the migration wizard on the launchers found now (a failed
 * look-up is reported). Shown while the import beta is on.
 */
@Composable
fun ImportSettingsSection(context: FeatureContext) {
    if (!rememberBeta(BetaFeature.IMPORT_LAUNCHERS)) return
    val services = context.services
    val scope = rememberCoroutineScope()
    var looking by remember { mutableStateOf(false) }
    var found by remember { mutableStateOf<List<SourceScan>?>(null) }
    SettingsCard(ImporterStrings.cardTitle(), Icons.Outlined.MoveToInbox) {
        Text(ImporterStrings.cardBody(), style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(
            enabled = !looking,
            onClick = {
                looking = true
                scope.launch {
                    runCatching { withContext(Dispatchers.IO) { migrationWizardFound(services) } }
                        .onSuccess { found = it }
                        .onFailure { services.notifier.error(it.toUiText()) }
                    looking = false
                }
            },
        ) { Text(if (looking) ImporterStrings.scanning() else ImporterStrings.openWizard()) }
    }
    found?.let { scans -> MigrationWizard(context, scans) { found = null } }
}

/** What the wizard shows and the user picked; Compose state, so the dialog follows every change. */
class MigrationWizardModel {
    val scans = mutableStateListOf<SourceScan>()
    val selected = mutableStateListOf<String>()
    val measures = mutableStateMapOf<String, ImportMeasure>()
    var free by mutableStateOf<Long?>(null)
    var minecraftServers by mutableStateOf<List<SavedServer>>(emptyList())
    var scanning by mutableStateOf(false)

    /** Every instance of every scan, the same source file listed once. */
    val instances: List<FoundInstance> get() = scans.flatMap { it.instances }.distinctBy { it.key }

    /** Adds scans not shown yet; with [selectAll] their importable instances start ticked. */
    fun add(found: List<SourceScan>, selectAll: Boolean) {
        for (scan in found) {
            if (scans.any { it.launcher == scan.launcher && it.root == scan.root }) continue
            scans += scan
            if (selectAll) scan.instances.filter { it.problem == null && it.key !in selected }.forEach { selected += it.key }
        }
    }
}

/** The migration wizard: pick instances found in other launchers, copy them, then show the outcome. */
@Composable
fun MigrationWizard(context: FeatureContext, initial: List<SourceScan>, firstRun: Boolean = false, onDismiss: () -> Unit) {
    val services = context.services
    val import = services.launcherImport
    val scope = rememberCoroutineScope()
    val wizard = remember { MigrationWizardModel().apply { add(initial, selectAll = true) } }
    val state by import.state.collectAsState()
    var report by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(wizard.scans.size) { withContext(Dispatchers.IO) { migrationWizardRefresh(wizard, services) } }

    val run = state
    AlertDialog(
        onDismissRequest = { if (run?.running != true) onDismiss() },
        title = { Text(ImporterStrings.wizardTitle()) },
        text = {
            Column(
                Modifier.widthIn(min = 420.dp, max = 620.dp).heightIn(max = 620.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when {
                    report != null -> Text(report.orEmpty(), style = MaterialTheme.typography.bodySmall)
                    run != null && run.running -> {
                        Text(run.current?.let { ImporterStrings.progressTitle(run.index, run.total, it) } ?: ImporterStrings.preparing())
                        LinearProgressIndicator(progress = { run.fraction ?: 0f }, modifier = Modifier.fillMaxWidth())
                    }
                    run != null -> {
                        Text(if (run.cancelled) ImporterStrings.summaryCancelled() else ImporterStrings.summaryDone(), style = MaterialTheme.typography.titleMedium)
                        run.error?.let { Text(it.text(), color = MaterialTheme.colorScheme.error) }
                        Text(ImporterStrings.summaryImported(run.results.count { it.status == ItemStatus.IMPORTED }))
                        val failed = run.results.count { it.status == ItemStatus.FAILED }
                        if (failed > 0) Text(ImporterStrings.summaryFailed(failed), color = MaterialTheme.colorScheme.error)
                        val skipped = run.results.sumOf { it.skipped.size }
                        if (skipped > 0) Text(ImporterStrings.summarySkipped(skipped))
                    }
                    else -> WizardChoices(wizard, firstRun, services)
                }
            }
        },
        confirmButton = {
            when {
                run != null && run.running -> TextButton(onClick = { import.cancel() }) { Text(com.allavel.launcher.i18n.CommonStrings.cancel()) }
                run != null -> Button(onClick = { import.clear(); onDismiss() }) { Text(ImporterStrings.done()) }
                else -> Button(
                    enabled = wizard.selected.isNotEmpty() && !wizard.scanning,
                    onClick = { import.start(planOf(wizard)) },
                ) { Text(ImporterStrings.start()) }
            }
        },
        dismissButton = {
            when {
                run != null && !run.running && run.report != null && report == null -> TextButton(onClick = {
                    val file = run.report ?: return@TextButton
                    scope.launch { report = withContext(Dispatchers.IO) { reportDialogRead(file) } }
                }) { Text(ImporterStrings.viewReport()) }
                run == null -> TextButton(onClick = onDismiss) { Text(ImporterStrings.notNow()) }
                else -> Unit
            }
        },
    )
}

/** The picking page: the sources found, their instances (ticked to import) and "Choose folder…". */
@Composable
private fun WizardChoices(wizard: MigrationWizardModel, firstRun: Boolean, services: AppServices) {
    val scope = rememberCoroutineScope()
    val folderTitle = ImporterStrings.folderTitle()
    Text(ImporterStrings.wizardIntro(), style = MaterialTheme.typography.bodyMedium)
    if (firstRun) Text(ImporterStrings.firstRunHint(), style = MaterialTheme.typography.bodySmall)
    if (wizard.scans.isEmpty()) Text(if (wizard.scanning) ImporterStrings.scanning() else ImporterStrings.nothingFound())
    for (scan in wizard.scans) {
        Text("${scan.launcher.displayName} · ${scan.root}", style = MaterialTheme.typography.titleSmall)
        if (scan.instances.isEmpty()) Text(ImporterStrings.nothingToImport(), style = MaterialTheme.typography.bodySmall)
        for (found in scan.instances) {
            val problem = found.problem
            val before = services.launcherImport.importedBefore(found)
            val detail = problem?.text()
                ?: before?.let { ImporterStrings.importedBefore(it.name) }
                ?: wizard.measures[found.key]?.let { Formatters.bytes(it.bytes) }
                ?: ImporterStrings.measuring()
            CheckRow(
                checked = found.key in wizard.selected,
                label = "${found.name} · ${found.minecraftVersion.orEmpty()}",
                enabled = problem == null,
                value = detail,
                onChange = { on -> if (on) wizard.selected += found.key else wizard.selected -= found.key },
            )
        }
    }
    val need = wizard.instances.filter { it.key in wizard.selected }.sumOf { wizard.measures[it.key]?.bytes ?: 0L }
    wizard.free?.let { Text(ImporterStrings.space(Formatters.bytes(need), Formatters.bytes(it)), style = MaterialTheme.typography.bodySmall) }
    TextButton(
        enabled = !wizard.scanning,
        onClick = {
            val folder = FilePickers.openFolder(folderTitle) ?: return@TextButton
            wizard.scanning = true
            scope.launch {
                runCatching { migrationWizardScan(wizard, services, folder) }
                    .onFailure { services.notifier.error(it.toUiText()); wizard.scanning = false }
                withContext(Dispatchers.IO) { migrationWizardRefresh(wizard, services) }
            }
        },
    ) { Text(ImporterStrings.chooseFolder()) }
}

/** The migration plan for what is ticked: instances, plus the extras of the sources they come from. */
private fun planOf(wizard: MigrationWizardModel): MigrationPlan {
    val chosen = wizard.instances.filter { it.key in wizard.selected }
    val launchers = chosen.map { it.launcher }.toSet()
    val scans = wizard.scans.filter { it.launcher in launchers }
    val settingsScan = scans.firstOrNull { it.extras.settings?.isEmpty == false }
    return MigrationPlan(
        instances = chosen.map { InstanceChoice(it, bytes = wizard.measures[it.key]?.bytes) },
        settings = settingsScan?.extras?.settings,
        settingsFrom = settingsScan?.launcher,
        javaPath = settingsScan?.extras?.settings?.javaPath,
        skins = scans.flatMap { it.extras.skins }.distinct(),
        extraServers = wizard.minecraftServers,
        notImportedAccounts = scans.flatMap { scan -> scan.extras.accounts.map { scan.launcher to it } },
        notes = scans.flatMap { scan -> scan.extras.notes.map { scan.launcher to it } },
    )
}

// Scansione silenziosa all'apertura: in caso di errore torna lista vuota.
private suspend fun migrationPromptHostFound(services: AppServices): List<SourceScan> = runCatching { services.launcherImport.importer.detect() }.getOrElse { emptyList() }

/**
 * Unlike the silent prompt scan, detection errors reach the caller here.
 */
private suspend fun migrationWizardFound(services: AppServices): List<SourceScan> = services.launcherImport.importer.detect()

/** Lettura disco in background: spazio libero, server del Minecraft
 *  vanilla (`servers.dat`), dimensione di ogni istanza. */
private suspend fun migrationWizardRefresh(
    wizard: MigrationWizardModel,
    services: AppServices
) {
    // Null rather than zero when the file store cannot be queried.
    wizard.free = runCatching { Files.getFileStore(services.paths.instances).usableSpace }.getOrNull()

    // I server si leggono solo dalla cartella del Minecraft vanilla.
    val vanilla = wizard.scans.firstOrNull { s -> s.launcher == ExternalLauncher.MINECRAFT_FOLDER && s.instances.isNotEmpty() }
    // Without a vanilla folder holding instances, earlier server results stay unchanged.
    if (vanilla != null) {
        val dat = vanilla.root.resolve("servers.dat")
        wizard.minecraftServers = runCatching {
            ServersDat.read(dat).servers.filter { s -> s.ip.isNotBlank() }
        }.getOrElse { emptyList() }
    }

    for (f in wizard.instances) {
        // Entries with a problem are skipped; failed measures store nothing, so later refreshes
        // retry them.
        if (f.problem != null || wizard.measures.containsKey(f.key)) continue
        runCatching { services.launcherImport.importer.measure(f) }
            .onSuccess { wizard.measures[f.key] = it }
    }
}

/** Scansiona in background la cartella scelta e aggiunge i risultati. */
private suspend fun migrationWizardScan(
    wizard: MigrationWizardModel,
    services: AppServices,
    folder: Path
) {
    val found = withContext(Dispatchers.IO) {
        migrationWizardScanFolderFound(services, folder)
    }
    wizard.add(found, true)
    // Reached only if the scan succeeds; a thrown error leaves the scanning flag unchanged.
    wizard.scanning = false
}

/**
 * Scan errors propagate; the caller decides whether to report them.
 */
internal suspend fun migrationWizardScanFolderFound(services: AppServices, folder: Path): List<SourceScan> = services.launcherImport.importer.scanFolder(folder)

/**
 * A missing or unreadable file yields empty text instead of an error.
 */
private suspend fun reportDialogRead(file: Path): String = runCatching { Files.readString(file) }.getOrDefault("")
