package com.allavel.launcher.features.compare

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the setting handlers, this one takes no label parameter and uses row.title instead.
 * b.name names the receiving instance.
 */
internal class ContentAToBClick(private val compare: InstanceCompare, private val row: ContentRow, private val a: Instance, private val b: Instance, private val scope: CoroutineScope, private val services: AppServices, private val busy: MutableState<Boolean>, private val reload: MutableState<Int>) : () -> Unit { override fun invoke() { copyWithProgress(scope, services, busy, reload, row.title, b.name, CopyContentAToB(compare, row, a, b)) } }
