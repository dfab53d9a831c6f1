package com.allavel.launcher.features.testlab

import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.instances.Instance

/**
 * Content lane of the Safe Update job: runs [SafeContentUpdate] for
 * [instance] with [updates], passing each phase on to `onPhase`.
 */
internal class SafeContentUpdateBlock(
    private val runner: SafeContentUpdate,
    private val instance: Instance,
    private val updates: List<ContentUpdate>,
) {
    /**
     * The signature matches the block of SafeJobTask, so this can be passed there; phases reach
     * onPhase unchanged.
     */
    suspend operator fun invoke(onPhase: (SafeUpdatePhase, TestLaunchStatus?) -> Unit): SafeUpdateResult =
        runner.run(instance, updates, onPhase)
}
