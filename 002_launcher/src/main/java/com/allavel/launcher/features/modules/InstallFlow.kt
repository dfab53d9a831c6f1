package com.allavel.launcher.features.modules

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Remembers an [InstallFlow] for the given [FeatureContext], creating a new
 * one whenever `context` changes.
 */
@Composable
fun rememberInstallFlow(context: FeatureContext): InstallFlow =
    remember(context) { InstallFlow(context) }
