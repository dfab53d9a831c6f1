package com.allavel.launcher.features.compare

import com.allavel.launcher.instances.Instance

/**
 * Takes b before a, so the config at row.path flows from B into A.
 */
internal class CopyConfigBToA(private val compare: InstanceCompare, private val row: ConfigRow, private val b: Instance, private val a: Instance) : () -> Unit { override fun invoke() { compare.copyConfig(row.path, b.id, a.id) } }
