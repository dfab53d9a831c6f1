package com.allavel.launcher.features.cloud.ui

import androidx.compose.runtime.State

/**
 * Invokes the block currently held by [blockDelegate]. Takes the lambda's
 * `State` (not the value) so the latest block is read at call time.
 */
internal suspend fun autoRefreshBlock(blockDelegate: State<suspend () -> Unit>) {
    // Exceptions thrown by the block reach the caller unchanged.
    blockDelegate.value()
}
