package com.allavel.launcher.features.compare

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope

/**
 * Takes a and b in the usual order but sends a.name as the target and builds CopyContentBToA with
 * b first so content flows B to A.
 */
internal class ContentBToAClick(private val compare: InstanceCompare, private val row: ContentRow, private val a: Instance, private val b: Instance, private val scope: CoroutineScope, private val services: AppServices, private val busy: MutableState<Boolean>, private val reload: MutableState<Int>) : () -> Unit { override fun invoke() { copyWithProgress(scope, services, busy, reload, row.title, a.name, CopyContentBToA(compare, row, b, a)) } }
