package com.allavel.launcher.features.compare

import com.allavel.launcher.instances.Instance

/**
 * The true flag goes with the A-to-B direction; CopyContentBToA passes false with the ids
 * reversed.
 */
internal class CopyContentAToB(private val compare: InstanceCompare, private val row: ContentRow, private val a: Instance, private val b: Instance) : () -> Unit { override fun invoke() { compare.copyContent(row, true, a.id, b.id) } }
