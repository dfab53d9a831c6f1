package com.allavel.launcher.features.compare

import com.allavel.launcher.instances.Instance

/**
 * Source id comes before target id, so A's value for row.key is written into B.
 */
internal class CopySettingAToB(private val compare: InstanceCompare, private val row: SettingRow, private val a: Instance, private val b: Instance) : () -> Unit { override fun invoke() { compare.copySetting(row.key, a.id, b.id) } }
