package com.allavel.launcher.features.discover.content

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentSnapshot
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.discover.InstanceDiscoverDestination
import com.allavel.launcher.features.dropinstall.AddFilesButton
import com.allavel.launcher.features.instancetools.ExportModListButton
import com.allavel.launcher.features.modsets.ModSetsButton
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.SearchField
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Toolbar of the instance content tab: kind chips, filter field, discover, update,
// refresh and folder buttons, plus the beta mod list export and mod sets buttons.
@Composable
private fun InstanceContentToolbar(
    compact: Boolean,
    context: FeatureContext,
    instance: Instance,
    updatesByPath: Map<String, *>,
    safeOn: Boolean,
    locksOn: Boolean,
    content: InstanceContent,
    updateState: MutableState<UpdateState>,
    scope: CoroutineScope,
    snapshot: ContentSnapshot?,
    kind: MutableState<ContentKind>,
    filter: MutableState<String>,
    updateTask: State<*>,
    choosingSafe: MutableState<Boolean>,
    reviewing: MutableState<Boolean>,
    scanError: MutableState<String?>,
) {
    // Chip counts stay null until a snapshot exists, so labels show no count before the first
    // scan. The selected kind also sets the discover type, the folder that opens and whether mod
    // sets appear.
    ContentKind.entries.forEach { k ->
        val count = snapshot?.ofKind(k)?.size
        FilterChip(
            kind.value == k,
            { kind.value = k },
            { KindChipLabel(k, count) },
            Modifier.height(40.dp),
            leadingIcon = { KindChipIcon(k) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
            ),
        )
    }
    SearchField(
        filter.value,
        { filter.value = it },
        DiscoverStrings.filterContent(),
        Modifier.width(if (compact) 180.dp else 220.dp),
    )
    Spacer(Modifier.width(4.dp))
    FilledTonalButton(onClick = {
        context.navigator.push(InstanceDiscoverDestination(instance.id, kind.value.type))
    }) {
        DiscoverButtonContent()
    }
    AddFilesButton(context, instance)
    // While an update task is running, neither update button is shown.
    if (updateTask.value != null) {
    } else if (updatesByPath.isNotEmpty()) {
        // The label carries the number of pending updates. The safe mode and lock flags are passed
        // along with the states they may set.
        AccentButton(
            DiscoverStrings.updateAll(updatesByPath.size),
            {
                updateAllContent(
                    safeOn, locksOn, content, instance, updatesByPath,
                    choosingSafe, reviewing, updateState,
                )
            },
            icon = Icons.Outlined.SystemUpdateAlt,
        )
    } else {
        // Shown only when no updates are known. It is disabled while Checking, so a second check
        // cannot start over a running one.
        OutlinedButton(
            onClick = { checkForUpdates(scope, updateState, content, instance) },
            enabled = updateState.value != UpdateState.Checking,
        ) {
            UpdateStateButtonContent(updateState)
        }
    }
    TooltipIconButton(Icons.Outlined.Refresh, DiscoverStrings.refresh(), {
        // The rescan runs in the composition scope, and scanError is handed over so the scan can
        // report its error.
        scope.launch { rescanContent(content, instance, scanError) }
    })
    TooltipIconButton(Icons.Outlined.FolderOpen, CommonStrings.openFolder(), {
        DesktopIntegration.openFolder(content.folder(instance.id, kind.value))
    })
    // Export is gated by the beta flag and receives the snapshot, which may still be null.
    if (rememberBeta(BetaFeature.MODLIST_EXPORT)) {
        ExportModListButton(context, instance, snapshot)
    }
    // Mod sets apply only to the mods kind.
    if (kind.value == ContentKind.MODS) {
        ModSetsButton(context, instance)
    }
}

@Composable
private fun FlowRowScope.toolbarFlowRow(toolbar: @Composable () -> Unit) {
    toolbar()
}
