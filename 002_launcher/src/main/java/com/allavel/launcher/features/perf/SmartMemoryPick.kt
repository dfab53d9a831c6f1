package com.allavel.launcher.features.perf

import com.allavel.launcher.instances.Instance

/**
 * Smart pick for one instance, or null if the services fail.
 */
internal fun pickSmartMemory(services: PerfServices, instance: Instance): MemoryPick? =
    runCatching { services.pick(instance) }.getOrNull()
