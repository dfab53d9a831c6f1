/*
 * Calls perf.pick for one instance and turns any exception it throws into a null result, so
 * callers see null instead of a failure.
 */
package com.allavel.launcher.features.perf

import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope

internal class MemoryPickLambda(private val perf: PerfServices, private val instance: Instance) {
    suspend operator fun invoke(scope: CoroutineScope): MemoryPick? =
        runCatching { perf.pick(instance) }.getOrNull()
}
