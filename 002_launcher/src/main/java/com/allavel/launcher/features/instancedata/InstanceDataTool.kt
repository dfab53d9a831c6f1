/*
 * Pairs each instance-data tool with the beta feature that switches it on, its translated menu
 * label and an outlined icon, so one entry carries everything needed to check and draw it.
 */
package com.allavel.launcher.features.instancedata

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.SdStorage
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.ui.graphics.vector.ImageVector

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.compare.CompareStrings
import com.allavel.launcher.features.portable.BundleStrings
import com.allavel.launcher.features.repair.RepairStrings
import com.allavel.launcher.features.restorepoints.RestorePointStrings
import com.allavel.launcher.i18n.Tr

/**
 * The trailing "instance beyond the game" tools. Each entry is gated by
 * its own beta feature.
 */
enum class InstanceDataTool(
  val beta: BetaFeature,
  val label: Tr,
  val icon: ImageVector,
) {
  /**
   * Uses the same gate as the restore-point orphan sweep in InstanceDataStartup.
   */
  RESTORE_POINTS(
    BetaFeature.RESTORE_POINTS,
    RestorePointStrings.menuItem,
    Icons.Outlined.History,
  ),
  COMPARE(
    BetaFeature.COMPARE_INSTANCES,
    CompareStrings.menuItem,
    Icons.Outlined.SwapHoriz,
  ),
  BUNDLE(
    BetaFeature.PORTABLE_BUNDLE,
    BundleStrings.menuItem,
    Icons.Outlined.SdStorage,
  ),
  /**
   * Uses the same gate as the startup list check; the last-good copy is kept regardless.
   */
  REPAIR(
    BetaFeature.INSTANCE_REPAIR,
    RepairStrings.menuItem,
    Icons.Outlined.HealthAndSafety,
  ),
}
