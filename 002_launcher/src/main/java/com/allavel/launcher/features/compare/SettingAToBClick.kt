package com.allavel.launcher.features.compare

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for copying a setting from A to B. It passes b.name because B is the receiving
 * instance, matching the target of CopySettingAToB.
 */
internal class SettingAToBClick(private val compare: InstanceCompare, private val row: SettingRow, private val a: Instance, private val b: Instance, private val scope: CoroutineScope, private val services: AppServices, private val busy: MutableState<Boolean>, private val reload: MutableState<Int>, private val label: String) : () -> Unit { override fun invoke() { copyWithProgress(scope, services, busy, reload, label, b.name, CopySettingAToB(compare, row, a, b)) } }
