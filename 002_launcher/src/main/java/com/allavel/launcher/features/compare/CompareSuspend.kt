package com.allavel.launcher.features.compare

import com.allavel.launcher.instances.Instance

/**
 * Compares by id only, so argument order decides which instance is treated as A and which as B.
 */
suspend fun compareSuspend(compare: InstanceCompare, a: Instance, b: Instance): Comparison = compare.compare(a.id, b.id)
