package com.allavel.launcher.features.testlab

import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.instances.Instance

/**
 * Führt das sichere Inhalts-Update über [runner] aus; [onPhase] meldet
 * Phase und Teststatus.
 */
internal suspend fun runSafeContentUpdate(
    runner: SafeContentUpdate,
    instance: Instance,
    updates: List<ContentUpdate>,
    onPhase: (SafeUpdatePhase, TestLaunchStatus?) -> Unit,
): SafeUpdateResult = runner.run(instance, updates, onPhase)
