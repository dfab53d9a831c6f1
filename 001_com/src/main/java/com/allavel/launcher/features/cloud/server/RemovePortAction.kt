/*
 * Passes the given Allocation to NetworkViewModel.removePort and returns its ActionResult
 * unchanged; it must run in a coroutine.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.Allocation
import com.allavel.launcher.features.cloud.ui.ActionResult

private suspend fun removePortAction(vm: NetworkViewModel, allocation: Allocation): ActionResult = vm.removePort(allocation)
