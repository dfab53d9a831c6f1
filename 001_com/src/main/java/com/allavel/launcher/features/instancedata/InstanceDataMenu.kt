package com.allavel.launcher.features.instancedata

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.allavel.launcher.features.compare.CompareWithDialog
import com.allavel.launcher.features.portable.ExportBundleDialog
import com.allavel.launcher.features.repair.InstanceRepairDialog
import com.allavel.launcher.features.restorepoints.RestorePointsDialog
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Renders the Instance Data tools as dropdown items, each gated by its own beta flag. Picking one dismisses
 * the menu and calls [show] with the chosen tool.
 */
@Composable
fun InstanceDataMenuItems(onDismiss: () -> Unit, show: (InstanceDataTool) -> Unit) {
    // Items appear in the declaration order of InstanceDataTool.
    for (tool in InstanceDataTool.entries) {
        // A tool whose beta flag is off gets no item at all, so it cannot be opened from this
        // menu.
        if (!rememberBeta(tool.beta)) continue
        // onDismiss runs before show, so the menu closes before the chosen tool opens.
        DropdownMenuItem(
            text = { Text(tool.label()) },
            onClick = { onDismiss(); show(tool) },
            leadingIcon = { Icon(tool.icon, contentDescription = null) },
        )
    }
}

/** Presents the tool panel behind an [InstanceDataTool] for the given instance. */
@Composable
fun InstanceDataDialog(context: FeatureContext, instance: Instance, tool: InstanceDataTool, onDismiss: () -> Unit) {
    // Every entry has a branch, so adding a tool to InstanceDataTool also needs a dialog here.
    when (tool) {
        InstanceDataTool.RESTORE_POINTS -> RestorePointsDialog(context, instance, onDismiss)
        InstanceDataTool.COMPARE -> CompareWithDialog(context, instance, onDismiss)
        InstanceDataTool.BUNDLE -> ExportBundleDialog(context, instance, onDismiss)
        InstanceDataTool.REPAIR -> InstanceRepairDialog(context, instance, onDismiss)
    }
}
