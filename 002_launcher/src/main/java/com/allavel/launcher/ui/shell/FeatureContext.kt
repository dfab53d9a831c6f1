/*
 * Bundles the services, navigator, shell controller and window size class that feature content
 * receives, marked Stable for Compose.
 */
package com.allavel.launcher.ui.shell

import androidx.compose.runtime.Stable
import com.allavel.launcher.core.AppServices

@Stable
class FeatureContext(
    val services: AppServices,
    val navigator: Navigator,
    val shell: ShellController,
    val windowSize: WindowSizeClass,
)
