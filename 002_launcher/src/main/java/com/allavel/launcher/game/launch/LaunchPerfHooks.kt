package com.allavel.launcher.game.launch

import kotlinx.coroutines.Job

/**
 * Seam letting an optional layer hook the launch pipeline. Every member has a no-op default, so
 * an implementation that overrides nothing launches exactly as an unhooked build.
 */
interface LaunchPerfHooks {
    /** Called when [instanceId] is about to launch. Default no-op. */
    fun launching(instanceId: String) {}

    /** Final launch tuning for [input]. Default keeps the input memory and JVM args unchanged. */
    fun tune(input: LaunchTuningInput): LaunchTuning =
        LaunchTuning(
            maxMemoryMb = input.maxMemoryMb,
            minMemoryMb = input.minMemoryMb,
            jvmArgs = input.jvmArgs,
        )

    /** After the process spawns; may return a job tied to the running game. Default none. */
    fun started(game: RunningGame): Job? = null

    /** When the process exits, with its exit code and crash details if any. Default no-op. */
    fun exited(game: RunningGame, exitCode: Int, crash: CrashInfo?) {}
}
