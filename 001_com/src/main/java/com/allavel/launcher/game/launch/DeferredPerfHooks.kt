package com.allavel.launcher.game.launch

import kotlinx.coroutines.Job

/**
 * Forwards every call to whatever [target] returns at the time of the call, so the real hooks
 * can be supplied after this forwarder has been wired in.
 */
class DeferredPerfHooks(private val target: () -> LaunchPerfHooks) : LaunchPerfHooks {
    /**
     * target() is looked up again on every call, so launching, started and exited can reach
     * different hooks if the supplier changes in between.
     */
    override fun launching(instanceId: String) = target().launching(instanceId)

    override fun tune(input: LaunchTuningInput): LaunchTuning = target().tune(input)

    override fun started(game: RunningGame): Job? = target().started(game)

    override fun exited(game: RunningGame, exitCode: Int, crash: CrashInfo?) =
        target().exited(game, exitCode, crash)
}
