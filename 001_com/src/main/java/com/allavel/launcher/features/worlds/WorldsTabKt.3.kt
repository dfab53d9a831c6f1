package com.allavel.launcher.features.worlds

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.game.world.WorldBackup
import com.allavel.launcher.game.world.WorldInfo
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Helpers of the worlds tab: the world card's dropdown menu, the world list content
// and the launcher for world actions.
@Composable
internal fun worldCardMenuItems(
    world: WorldEntry,
    info: WorldInfo?,
    menu: MutableState<Boolean>,
    onDialog: (WorldDialog) -> Unit,
): Unit {
    // Every item closes the menu before acting, so the menu is not left open behind a dialog.
    DropdownMenuItem(
        text = { MenuLabel(AppStrings.current.copyToInstance) },
        onClick = remember(onDialog, world) { { menu.value = false; onDialog(WorldDialog.Copy(world)) } },
        leadingIcon = { Icon(Icons.Outlined.ContentCopy, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { MenuLabel(AppStrings.current.openFolder) },
        onClick = remember(world) { { menu.value = false; DesktopIntegration.openFolder(world.dir) } },
        leadingIcon = { Icon(Icons.Outlined.FolderOpen, contentDescription = null) },
    )
    // Converting a world to a server needs the beta switch and readable level data.
    if (rememberBeta(BetaFeature.WORLD_TO_SERVER) && info != null) {
        DropdownMenuItem(
            text = { MenuLabel(AppStrings.current.betaWorldToServerAction) },
            onClick = remember(onDialog, world) { { menu.value = false; onDialog(WorldDialog.ToServer(world)) } },
            leadingIcon = { Icon(Icons.Outlined.Dns, contentDescription = null) },
        )
    }
    DropdownMenuItem(
        text = { MenuLabel(AppStrings.current.deleteTitle) },
        onClick = remember(onDialog, world) { { menu.value = false; onDialog(WorldDialog.Delete(world)) } },
        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
    )
}

@Composable
private fun orphanEntryContent(
    entry: Pair<String, List<WorldBackup>>,
    onDialog: (WorldDialog) -> Unit,
): Unit {
    // Deleting an orphan backup goes through a confirmation dialog, not straight to disk.
    OrphanBackupsCard(folder = entry.first, set = entry.second, onDeleteBackup = { onDialog(WorldDialog.DeleteBackup(it)) })
}

private fun LazyListScope.worldsViewItems(
    worlds: List<WorldEntry>,
    orphans: Map<String, List<WorldBackup>>,
    context: FeatureContext,
    instance: Instance,
    backups: Map<String, List<WorldBackup>>,
    expanded: MutableState<Set<String>>,
    scope: CoroutineScope,
    services: AppServices,
    dialog: MutableState<WorldDialog?>,
) {
    // Keyed by folder, so a card's state follows its world when the list reorders. Folder names
    // must therefore be unique.
    items(worlds, key = { it.folder }) { world ->
        WorldCard(
            context = context,
            instance = instance,
            world = world,
            backups = backups[world.folder].orEmpty(),
            expanded = expanded,
            scope = scope,
            services = services,
            onDialog = { dialog.value = it },
        )
    }
    // Backups whose world folder no longer exists are listed after the worlds.
    if (orphans.isNotEmpty()) {
        item("orphans") {
            Text(AppStrings.current.orphanBackups)
        }
        // The "orphan:" prefix keeps these keys apart from the world cards' folder keys in the
        // same list, because lazy list keys must be unique.
        items(orphans.toList(), key = { "orphan:" + it.first }) { entry ->
            orphanEntryContent(entry) { dialog.value = it }
        }
    }
}

/**
 * Runs a world action in the given scope and reports any other failure through the notifier
 * instead of crashing. The Job is returned so the caller can cancel or await it.
 */
private fun act(
    scope: CoroutineScope,
    services: AppServices,
    block: suspend () -> Unit,
): Job {
    return scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so it must be rethrown before the
            // general catch; otherwise cancelling the job would be swallowed and shown to the user
            // as an error.
            throw e
        } catch (e: Exception) {
            services.notifier.error(e.toUiText())
        }
    }
}
