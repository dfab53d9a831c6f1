package com.allavel.launcher.features.cloud.ui

import androidx.compose.runtime.State

// Runs the latest block held by the remembered state.
internal fun autoRefreshAction(blockDelegate: State<suspend () -> Unit>): suspend () -> Unit = {
    blockDelegate.value()
}
