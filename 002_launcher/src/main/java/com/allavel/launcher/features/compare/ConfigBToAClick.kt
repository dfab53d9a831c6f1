package com.allavel.launcher.features.compare

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope

/**
 * Takes a and b in the usual order, then reverses them for CopyConfigBToA. a.name is reported as
 * the instance being written.
 */
internal class ConfigBToAClick(private val compare: InstanceCompare, private val row: ConfigRow, private val a: Instance, private val b: Instance, private val scope: CoroutineScope, private val services: AppServices, private val busy: MutableState<Boolean>, private val reload: MutableState<Int>) : () -> Unit { override fun invoke() { copyWithProgress(scope, services, busy, reload, row.path, a.name, CopyConfigBToA(compare, row, b, a)) } }
