package com.allavel.launcher.features.compare

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor keeps the usual a, b order, but it names a as the receiving instance and hands
 * CopySettingBToA b first so B's value flows into A.
 */
internal class SettingBToAClick(private val compare: InstanceCompare, private val row: SettingRow, private val a: Instance, private val b: Instance, private val scope: CoroutineScope, private val services: AppServices, private val busy: MutableState<Boolean>, private val reload: MutableState<Int>, private val label: String) : () -> Unit { override fun invoke() { copyWithProgress(scope, services, busy, reload, label, a.name, CopySettingBToA(compare, row, b, a)) } }
