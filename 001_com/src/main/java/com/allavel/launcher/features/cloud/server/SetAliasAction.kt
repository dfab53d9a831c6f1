/*
 * Passes an Allocation and then a string, in that order, to NetworkViewModel.setAlias and returns
 * its ActionResult unchanged.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.Allocation
import com.allavel.launcher.features.cloud.ui.ActionResult

private suspend fun setAliasAction(vm: NetworkViewModel, allocation: Allocation, s: String): ActionResult = vm.setAlias(allocation, s)
