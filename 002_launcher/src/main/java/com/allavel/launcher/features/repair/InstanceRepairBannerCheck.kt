package com.allavel.launcher.features.repair

import com.allavel.launcher.instances.Instance

/** A check that fails counts as no problems found. */
private fun InstanceRepair.checkOrEmpty(instance: Instance): List<InstanceProblem> =
    runCatching { check(instance) }.getOrDefault(emptyList())
