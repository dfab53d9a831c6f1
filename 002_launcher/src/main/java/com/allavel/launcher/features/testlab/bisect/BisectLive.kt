/*
 * Snapshot pairing bisect progress with an optional launch status and an ETA in milliseconds.
 */
package com.allavel.launcher.features.testlab.bisect

import com.allavel.launcher.game.launch.TestLaunchStatus

data class BisectLive(
    val progress: BisectProgress,
    val status: TestLaunchStatus?,
    val etaMs: Long?,
)
