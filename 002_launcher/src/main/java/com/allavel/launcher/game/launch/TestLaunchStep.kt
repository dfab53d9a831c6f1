package com.allavel.launcher.game.launch

import com.allavel.launcher.instances.Instance

/**
 * Takes a single [Instance] through a test launch and reports whether it launches.
 */
interface TestLaunchStep {
    /**
     * Prepare, start and observe a single launch of [instance].
     *
     * [onStatus] is invoked as the launch progresses.
     */
    suspend fun test(instance: Instance, onStatus: (TestLaunchStatus) -> Unit): TestOutcome
}
