package com.allavel.launcher.features.instancedata

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.allavel.launcher.features.compare.CompareWithDialog
import com.allavel.launcher.features.portable.ExportBundleDialog
import com.allavel.launcher.features.repair.InstanceRepairDialog
import com.allavel.launcher.features.restorepoints.RestorePointsDialog
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/** Menu entries for the trailing "instance beyond the game" tools. */
@Composable
fun InstanceDataMenuItems(
  onDismiss: () -> Unit,
  show: (InstanceDataTool) -> Unit,
) {
  // Items appear in InstanceDataTool declaration order, so reordering the enum reorders the menu.
  for (tool in InstanceDataTool.entries) {
    // A tool whose beta feature is off gets no item at all.
    if (!rememberBeta(tool.beta)) continue
    DropdownMenuItem(
      text = { Text(tool.label()) },
      onClick = remember(onDismiss, show, tool) {
        {
          // The menu is closed before the chosen tool's dialog is requested.
          onDismiss()
          show(tool)
        }
      },
      leadingIcon = { Icon(tool.icon, null) },
    )
  }
}

/** The dialog for a picked tool. */
@Composable
fun InstanceDataDialog(
  context: FeatureContext,
  instance: Instance,
  tool: InstanceDataTool,
  onDismiss: () -> Unit,
) {
  // Every InstanceDataTool entry needs a branch here. The beta gate is not rechecked, so callers
  // should pass only tools offered by the menu.
  when (tool) {
    InstanceDataTool.RESTORE_POINTS -> RestorePointsDialog(context, instance, onDismiss)
    InstanceDataTool.COMPARE -> CompareWithDialog(context, instance, onDismiss)
    InstanceDataTool.BUNDLE -> ExportBundleDialog(context, instance, onDismiss)
    InstanceDataTool.REPAIR -> InstanceRepairDialog(context, instance, onDismiss)
  }
}
