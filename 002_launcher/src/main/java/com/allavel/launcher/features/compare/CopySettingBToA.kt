package com.allavel.launcher.features.compare

import com.allavel.launcher.instances.Instance

/**
 * Takes b before a, unlike CopySettingAToB; swapping the arguments would reverse the copy
 * direction.
 */
internal class CopySettingBToA(private val compare: InstanceCompare, private val row: SettingRow, private val b: Instance, private val a: Instance) : () -> Unit { override fun invoke() { compare.copySetting(row.key, b.id, a.id) } }
