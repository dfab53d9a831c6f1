package com.allavel.launcher.features.repair

import com.allavel.launcher.instances.Instance

/**
 * Any throwable from check, errors included, yields an empty list.
 */
private fun InstanceRepair.checkOrEmpty(instance: Instance): List<InstanceProblem> =
    runCatching { check(instance) }.getOrDefault(emptyList())
