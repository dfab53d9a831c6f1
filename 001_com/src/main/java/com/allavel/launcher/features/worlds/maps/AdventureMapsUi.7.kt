package com.allavel.launcher.features.worlds.maps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

/**
 * The adventure maps view. The list is loaded only while [open] is true.
 */
@Composable
fun AdventureMapsPanel(
    services: AppServices,
    instances: List<Instance>,
    open: Boolean,
    maps: AdventureMaps = remember { AdventureMaps(services) },
) {
    // The producer restarts whenever open changes. It assigns nothing while closed or without an
    // API key. Exceptions from maps.load() are caught into the Result, so they reach the failure
    // branch instead of crashing composition.
    val result by produceState<Result<List<CfMod>>?>(null, open) {
        if (open && services.curseForgeApiKey != null) if (services.isForgeless) services.providerProxy.fetchAdventureMaps() else value = runCatching { maps.load() }
    }
    var openMod by remember { mutableStateOf<CfMod?>(null) }
    var installMod by remember { mutableStateOf<CfMod?>(null) }

    when {
        // The key check must come first. Without a key the producer never assigns, so result would
        // stay null and show Loading forever.
        services.curseForgeApiKey == null -> PlaceholderPanel(invoke(MediaStrings.adventureMapsAccess))

        result == null -> Loading()
        // Failure is tested before either getOrThrow call, so those calls below cannot throw.
        result!!.isFailure -> ErrorCard(
            services.errorHandler(result!!.exceptionOrNull()!!),
            { },
            services.errorHandler.doctorAction(),
        )

        result!!.getOrThrow().isEmpty() -> Text(
            invoke(MediaStrings.adventureMapsEmpty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        else -> LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Mod ids serve as lazy-list keys, and LazyColumn throws if two items share a key, so
            // the list must hold each id once.
            items(result!!.getOrThrow(), key = { it.id }) { mod ->
                SearchResultRow(
                    mod = mod,
                    onOpen = { openMod = mod },
                    onInstall = { installMod = mod },
                )
            }
        }
    }

    // Choosing install from the details dialog closes it before opening the install dialog, so
    // only one shows.
    if (openMod != null) {
        ProjectDetailDialog(
            services = services,
            mod = openMod!!,
            onDismiss = { openMod = null },
            onInstall = {
                openMod = null; installMod = it
            },
            websiteLinkingEnabled = maps.websiteLinkingEnabled(),
        )
    }

    if (installMod != null) {
        InstallMapDialog(
            services = services,
            instances = instances,
            mod = installMod!!,
            onDismiss = { installMod = null },
            maps = maps,
        )
    }
}

/** Install picker: choose an instance and a map file, then install it. */
@Composable
private fun InstallMapDialog(
    services: AppServices,
    instances: List<Instance>,
    mod: CfMod,
    onDismiss: () -> Unit,
    maps: AdventureMaps,
) {
    // The default is the first SERVER instance, else the first instance, else null for an empty
    // list. It is remembered without keys, so later changes to instances don't reset it.
    var target by remember {
        mutableStateOf(instances.firstOrNull { it.kind == InstanceKind.SERVER }?.id ?: instances.firstOrNull()?.id)
    }
    // This is null if target no longer matches any instance, which disables Install.
    val targetInstance = instances.firstOrNull { it.id == target }
    val files by produceState<List<CfFile>?>(null, mod.id) {
        // A failed file lookup becomes an empty list, so it shows the no-files text rather than an
        // error. Null still means loading.
        runCatching { maps.mapFiles(mod) }.onSuccess { value = it }.onFailure { value = emptyList() }
    }
    var chosen by remember { mutableStateOf<CfFile?>(null) }
    // An explicit pick wins. Otherwise the newest server file is preferred, then the newest file
    // of any kind. The result stays null until files arrive.
    val selected = chosen ?: files?.let { MapRules.newestServerFile(it) ?: MapRules.newestFile(it) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${invoke(MapStrings.install)}: ${mod.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(invoke(MapStrings.installInstanceLabel), style = MaterialTheme.typography.titleSmall)
                instances.forEach { instance ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { target = instance.id },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = instance.id == target,
                            onClick = { target = instance.id },
                        )
                        // The loader version is shown when present, else the Minecraft version.
                        Text(
                            "${instance.name} · ${instance.loader.name} ${instance.loaderVersion ?: instance.minecraftVersion}",
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
                Text(invoke(MapStrings.installFileLabel), style = MaterialTheme.typography.titleSmall)
                val fileLabel: (CfFile) -> String = { f ->
                    "${f.displayName}  ·  ${f.minecraftVersions.joinToString(", ")}"
                }
                val onFileSelected: (CfFile) -> Unit = { chosen = it }
                when {
                    files == null -> Text(
                        invoke(LauncherStrings.loading),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )

                    files!!.isEmpty() -> Text(
                        invoke(MapStrings.noMapFiles),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )

                    else -> files!!.forEach { file ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onFileSelected(file) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Comparing with selected rather than chosen lets the default file
                            // show as checked before any click.
                            RadioButton(
                                selected = file.id == selected?.id,
                                onClick = { onFileSelected(file) },
                            )
                            Text(
                                fileLabel(file),
                                modifier = Modifier.padding(start = 8.dp),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only an explicit true replaces the install buttons with the website button. A
                // missing or false flag keeps them.
                if (mod.capabilities.labs["allavel-website-link"] == true) {
                    TextButton(
                        onClick = {
                            onDismiss()
                        },
                    ) {
                        Text("[Website]")
                    }
                } else {
                    val newVersion = selected?.let { MapRules.newestVersion(it) }
                    // This is offered only when the chosen file fits another Minecraft version and
                    // a newest version is known.
                    if (selected != null && targetInstance != null && newVersion != null
                        && MapRules.fit(selected, targetInstance.minecraftVersion) == MapFit.OTHER
                    ) {
                        TextButton(
                            onClick = {
                                onDismiss()
                                services.notifier.error(
                                    message = services.t(
                                        MapStrings.installWrongVersionBody,
                                        newVersion,
                                    )
                                )
                            },
                            content = { Text(invoke(MapStrings.installWrongVersionDownload, newVersion)) },
                        )
                    }
                    // The !! calls hold because the button is only enabled when both values are
                    // non-null. The dialog is dismissed whether install succeeds or fails;
                    // failures go to the notifier.
                    TextButton(
                        onClick = {
                            runCatching {
                                maps.install(
                                    targetInstance!!.id,
                                    mod,
                                    selected!!
                                )
                            }.onFailure { services.notifier.error(it.toUiText()) }; onDismiss()
                        },
                        enabled = selected != null && targetInstance != null,
                    ) {
                        Text(invoke(MapStrings.install))
                    }
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) {
                Text(invoke(LauncherStrings.btnCancel))
            }
        },
    )
}
