package com.allavel.launcher.game.launch

import kotlinx.coroutines.Job

/**
 * Forwards every hook to the [LaunchPerfHooks] that [target] returns at call
 * time, so the hooks can be wired before the real implementation exists.
 */
internal class DeferredPerfHooks(
    private val target: () -> LaunchPerfHooks,
) : LaunchPerfHooks {
    /**
     * target() is called on every hook and never cached, so each call reaches whichever
     * implementation it returns at that moment.
     */
    override fun launching(instanceId: String) = target().launching(instanceId)

    override fun tune(input: LaunchTuningInput): LaunchTuning = target().tune(input)

    override fun started(game: RunningGame): Job? = target().started(game)

    override fun exited(game: RunningGame, exitCode: Int, crash: CrashInfo?) =
        target().exited(game, exitCode, crash)
}
