package com.allavel.launcher.features.worlds.maps

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.focusRing

@Composable
internal fun MapCard(context: FeatureContext, mod: CfMod, instance: Instance?, onInstall: () -> Unit) {
    // Several files can share a game version, so duplicates are collapsed.
    val versions = mod.latestFilesIndexes.map { it.gameVersion }.filter { CfFile.MC_VERSION.matches(it) }.distinct()
    Card(
        onClick = onInstall,
        modifier = Modifier.fillMaxWidth().focusRing(MaterialTheme.shapes.large),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        MapCardContent(mod, onInstall, versions)
    }
}

@Composable
private fun InstallMapDialog(context: FeatureContext, mod: CfMod, preferred: Instance?, onDismiss: () -> Unit) {
    val services = context.services
    val maps = AdventureMaps.of(services)
    val all = services.instances.state.collectAsState()
    // Start with the preferred instance, otherwise the most recently played one.
    val target = remember { mutableStateOf(preferred?.id ?: all.value.instances.maxByOrNull { it.lastPlayedAt ?: it.createdAt }?.id) }
    // This is null when there is no target or its id is no longer in the list.
    val instance = all.value.instances.firstOrNull { it.id == target.value }
    // The result stays null while loading, and failures are kept as a Result instead of thrown.
    // Changing the mod id reloads the file list.
    val files = produceState<Result<List<CfFile>>?>(null, mod.id) { value = runCatching { maps.files(mod) } }
    // A load that is still running or that failed gives an empty list. Server packs and
    // unavailable files are never offered.
    val installable = files.value?.getOrNull().orEmpty().filter { it.isAvailable && !it.isServerPack }
    val chosen = remember { mutableStateOf<CfFile?>(null) }
    // This runs again whenever the file list or the target's Minecraft version changes, replacing
    // any file picked by hand.
    LaunchedEffect(installable, instance?.minecraftVersion) { chosen.value = MapRules.pick(installable, instance?.minecraftVersion) }
    val file = chosen.value
    // With no file chosen, only the mod's distribution flag decides this.
    val websiteOnly = mod.distributionDisabled || file != null && file.downloadUrl == null
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { InstallMapConfirmButton(websiteOnly, mod, onDismiss, file, instance, services, maps) },
        dismissButton = { InstallMapDismissButton(onDismiss) },
        title = { InstallMapTitle(mod) },
        text = { InstallMapText(installable, file, instance, websiteOnly, all, target, files, chosen) },
    )
}
