/*
 * Defines a tab on an instance's page: each implementation supplies an id, an order value, a
 * title, an icon and composable content for one instance, and isVisible lets an optional beta
 * feature gate the tab, returning true whenever beta is null.
 */
package com.allavel.launcher.features.library

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * A tab on an instance's page.
 */
interface InstanceTab {
  val id: String
  val order: Int
  val title: Tr
  val icon: ImageVector

  /** Hidden unless this beta feature is enabled. */
  val beta: BetaFeature? get() = null

  fun isVisible(settings: LauncherSettings): Boolean =
    beta?.let { settings.isEnabled(it) } ?: true

  @Composable
  fun Content(context: FeatureContext, instance: Instance)
}
