/*
 * Passes one Allocation to NetworkViewModel.makePrimary and returns its ActionResult unchanged; it
 * is callable only from a coroutine.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.Allocation
import com.allavel.launcher.features.cloud.ui.ActionResult

private suspend fun makePrimaryAction(vm: NetworkViewModel, allocation: Allocation): ActionResult = vm.makePrimary(allocation)
