package com.allavel.launcher.features.worlds.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstancesFile
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.InstanceChoiceRow
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/** "Adventure maps" section on the Worlds page: install a map as that world. */
@Composable
fun AdventureMapsSection(context: FeatureContext, instanceId: String, onBack: () -> Unit) {
    val i18n = invoke(LocalI18n)
    val minecraftService = invoke(LocalMinecraftService)
    val driver = invoke(LocalDatabaseDriver)
    val persistent = rememberPersistentStorage()
    val toasts = LocalToasts.current
    val scope = rememberCoroutineScope()
    val instance = invoke { minecraftService.instances }.find { it.id == instanceId }
    val backups = remember { BackupService(persistent) }
    // Rebuilt when the database driver changes, so queries never use a stale driver.
    val repo = remember(driver) { AdventureMapRepository(databaseDriver = driver) }
    // Keyed on nothing, so the installer keeps the locale from the first composition even if the
    // locale later changes.
    val installer = remember {
        WorldInstaller(
            backups = backups,
            repository = repo,
            locale = i18n.locale,
        )
    }
    var owned by invoke { mut("") }
    var loadError by invoke<Throwable?> { mut(null) }
    // Each reload clears the old error first; a failure keeps the previous owned value. It returns
    // Unit so it fits plain callbacks.
    val load = {
        scope.launch {
            loadError = null
            runCatching { owned = repo.listOwned() }
                .onFailure { loadError = it }
        }
        Unit
    }
    invoke(instanceId) { load() }
    var search by invoke { mut("") }
    var sortKey by invoke { mut("") }
    var installing by invoke<CfMod?> { mut(null) }
    var showInstalled by invoke { mut(false) }
    var onlyAdventureMap by invoke { mut(true) }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (instance == null) {
            IconNote(Icons.Outlined.Map, invoke(MapStrings.noInstance))
        } else {
            val onTabChange = { next: Boolean -> showInstalled = next; Unit }
            WorldsTabsHeader(
                instance = instance,
                onBack = onBack,
                assets = null,
                backups = null,
                maps = true,
                datapacks = null,
                worlds = null,
                installedTab = showInstalled,
                onTabChange = onTabChange,
            )
            val onRefresh = { load() }
            OwnedPacksSection(
                "maps",
                backups,
                instance,
                owned,
                repo::remove,
                onRefresh,
                { snapshot, cb, ct -> installer.restoreBackup(snapshot, onProgress = cb, stillActive = ct) },
                showInstalled,
            )
            // The browse section is shown only on the browse tab; the installed tab is handled by
            // OwnedPacksSection.
            if (!showInstalled) {
                val instanceLoader = instance.loader
                val instanceMcVersion = instance.minecraftVersion
                val onFilterChange = { next: Boolean -> onlyAdventureMap = next; Unit }
                val loaderCompatible = invoke { MapRules.loaderCompatible(instanceLoader) }
                AdventureMapBrowseSection(
                    instanceId = instanceId,
                    instanceMinecraftVersion = instanceMcVersion,
                    instanceLoaderCompatible = loaderCompatible,
                    installer = installer,
                    onChanged = { load() },
                    search = search,
                    onSearchChange = { next: String -> search = next; Unit },
                    sort = sortKey,
                    onSortChange = { next: String -> sortKey = next; Unit },
                    onlyAdventureMap = onlyAdventureMap,
                    onOnlyAdventureMapChange = onFilterChange,
                    onInstalledTabClick = { showInstalled = true },
                    instanceName = instance.name,
                )
            }
        }
    }
    if (installing != null) InstallMapDialog(
        context = context,
        mod = installing!!,
        preferred = instance,
        onDismiss = { installing = null },
    )
}

@Composable
private fun InstallMapDialog(
    context: FeatureContext,
    mod: CfMod,
    preferred: Instance?,
    onDismiss: () -> Unit,
) {
    val minecraftService = context.minecraftService
    val toasts = context.toasts
    val installer = context.worldInstaller
    val all: InstancesFile by minecraftService.instances.collectAsState()
    // Starts on the preferred instance, falling back to the most recently played one; remember
    // keeps later user choices across recompositions.
    var target by remember {
        mutableStateOf(
            preferred?.id
                ?: all.instances.sortedByDescending { it.lastPlayed }.firstOrNull()?.id
                ?: "",
        )
    }
    // Refetches whenever target changes. A null value means loading, and a failed Result is kept
    // so the error banner can show it.
    val files by produceState<Result<List<CfFile>>?>(null, target) {
        value = runCatching { minecraftService.curseForge.files(target, mod.id) }
    }
    var chosen by remember { mutableStateOf<CfFile?>(null) }
    val coroutineScope = rememberCoroutineScope()
    LaunchedEffect(files) {
        val list = files?.getOrNull() ?: return@LaunchedEffect
        // Keeps the user's pick if it still exists in the newly loaded list; otherwise, as after
        // switching target, the recommended file replaces it.
        if (chosen == null || list.none { it.id == chosen?.id }) chosen = recommendedFile(list)
    }
    val list = files?.getOrNull().orEmpty()
    // The fallback keeps a recommended file selected while the effect above has not yet applied
    // its choice, so there is no frame with an empty selection.
    val file = if (list.any { it.id == chosen?.id }) chosen else recommendedFile(list)
    val instance = all.instances.find { it.id == target }
    val websiteOnly = mod.websiteOnly
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableStateOf<CopyProgress?>(null) }
    // While an install is running, dismissing cancels it instead of closing, so the dialog stays
    // up until the install coroutine clears busy.
    AlertDialog(
        onDismissRequest = {
            if (busy) {
                coroutineScope.launch { installer.cancel() }
            } else {
                onDismiss()
            }
        },
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(text = invoke(MapStrings.installTitle))
                Text(
                    text = mod.name,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(360.dp, 560.dp)
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (all.instances.isEmpty()) {
                    Text(invoke(MapStrings.noInstances), style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text(invoke(MapStrings.installTo), style = MaterialTheme.typography.labelLarge)
                    // Only the eight most recently played instances are offered. A target outside
                    // them still resolves through find above.
                    all.instances.sortedByDescending { it.lastPlayed }.take(8).forEach { i ->
                        InstanceChoiceRow(i, i.id == target, remember(i) { { target = i.id } })
                    }
                }
                when {
                    files == null -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    // The null branch above ensures files is loaded here, and isFailure ensures an
                    // exception is present.
                    files!!.isFailure -> ErrorBanner(files!!.exceptionOrNull()!!.toUiText().text())
                    list.isEmpty() -> IconNote(Icons.Outlined.WarningAmber, invoke(MapStrings.noFiles))
                    else -> Selector(
                        invoke(MapStrings.file),
                        list,
                        file,
                        remember { { f: CfFile -> f.displayName } },
                        remember { { it: CfFile -> chosen = it } },
                        Modifier.fillMaxWidth(),
                    )
                }
                if (file != null && instance != null) {
                    // Lists the versions the file was made for, or "?" when it declares none.
                    val made = file.minecraftVersions.joinToString(", ").ifEmpty { "?" }
                    when (MapRules.fit(file, instance.minecraftVersion)) {
                        MapFit.EXACT -> IconNote(Icons.Outlined.Map, invoke(MapStrings.exact))
                        MapFit.CLOSE -> IconNote(
                            Icons.Outlined.Map,
                            invoke(MapStrings.close, made, instance.minecraftVersion),
                        )
                        MapFit.OTHER -> IconNote(
                            Icons.Outlined.WarningAmber,
                            invoke(
                                MapStrings.mismatch,
                                made,
                                instance.name,
                                instance.minecraftVersion,
                                MapRules.newestVersion(file) ?: made,
                            ),
                            tint = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                if (websiteOnly) {
                    IconNote(Icons.Outlined.WarningAmber, invoke(MapStrings.websiteOnly))
                }
            }
        },
        confirmButton = {
            SecondaryButton(
                onClick = {
                    if (busy) {
                        coroutineScope.launch { installer.cancel() }
                    } else {
                        onDismiss()
                    }
                },
                leadingIcon = Icons.Outlined.Close,
            ) {
                // The same button cancels while busy and closes otherwise, mirroring the dismiss
                // request.
                Text(text = invoke(if (busy) Strings.cancel else Strings.close))
            }
        },
        dismissButton = {
            PrimaryButton(
                onClick = {
                    val inst = instance
                    val version = file
                    if (inst == null || version == null) return@PrimaryButton
                    busy = true
                    error = null
                    progress = null
                    coroutineScope.launch {
                        runCatching {
                            installer.install(
                                map = mod,
                                file = version,
                                instanceId = inst.id,
                                minecraftVersion = inst.minecraftVersion,
                                onProgress = { progress = it },
                                cacheLoadError = { error = it },
                            )
                        }
                            .onSuccess {
                                toasts.success(invoke(MapStrings.installed, mod.name, inst.name))
                                // Only success closes the dialog. On failure it stays open with
                                // the message so the user can pick another file or instance.
                                onDismiss()
                            }
                            .onFailure { error = it.message ?: it.toString() }
                        // runCatching catches every throwable, so busy is cleared after either
                        // outcome and the buttons become usable again.
                        busy = false
                    }
                },
                leadingIcon = Icons.Outlined.Add,
                isLoading = busy,
            ) {
                Text(text = invoke(MapStrings.installSelected))
            }
        },
    )
}
