package com.allavel.launcher.features.compare

import com.allavel.launcher.instances.Instance

/**
 * Takes b first and passes false, the B-to-A counterpart of CopyContentAToB.
 */
internal class CopyContentBToA(private val compare: InstanceCompare, private val row: ContentRow, private val b: Instance, private val a: Instance) : () -> Unit { override fun invoke() { compare.copyContent(row, false, b.id, a.id) } }
