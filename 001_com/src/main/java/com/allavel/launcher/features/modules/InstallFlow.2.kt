package com.allavel.launcher.features.modules

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Kept across recompositions; a new InstallFlow is built only when context changes.
 */
@Composable
fun rememberInstallFlow(context: FeatureContext): InstallFlow = remember(context) { InstallFlow(context) }
