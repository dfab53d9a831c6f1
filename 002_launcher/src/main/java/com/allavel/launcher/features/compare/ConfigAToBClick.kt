package com.allavel.launcher.features.compare

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope

/**
 * row.path serves both as the progress label and as the copy key. b.name names the receiving
 * instance.
 */
internal class ConfigAToBClick(private val compare: InstanceCompare, private val row: ConfigRow, private val a: Instance, private val b: Instance, private val scope: CoroutineScope, private val services: AppServices, private val busy: MutableState<Boolean>, private val reload: MutableState<Int>) : () -> Unit { override fun invoke() { copyWithProgress(scope, services, busy, reload, row.path, b.name, CopyConfigAToB(compare, row, a, b)) } }
