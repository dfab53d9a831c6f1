package com.allavel.launcher.features.compare

import com.allavel.launcher.instances.Instance

/**
 * Config entries are identified by row.path, and A's copy at that path is written into B.
 */
internal class CopyConfigAToB(private val compare: InstanceCompare, private val row: ConfigRow, private val a: Instance, private val b: Instance) : () -> Unit { override fun invoke() { compare.copyConfig(row.path, a.id, b.id) } }
