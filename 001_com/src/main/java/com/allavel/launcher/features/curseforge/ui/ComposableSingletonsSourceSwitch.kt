/*
 * Defines one empty composable lambda for slots that draw nothing.
 */
package com.allavel.launcher.features.curseforge.ui

import androidx.compose.runtime.Composable

internal val emptySourceSwitchContent: @Composable () -> Unit = {
}
