/*
 * Keeps two process-wide lists of composable callbacks, each taking a FeatureContext.
 */
package com.allavel.launcher.features.safety

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CopyOnWriteArrayList

object SafetyHooks {
    /**
     * Copy-on-write lets a caller iterate over a stable snapshot while other threads add entries.
     */
    val privacy = CopyOnWriteArrayList<@Composable (FeatureContext) -> Unit>()
    val devices = CopyOnWriteArrayList<@Composable (FeatureContext) -> Unit>()
}
