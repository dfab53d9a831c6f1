/*
 * Forwards the string to NetworkViewModel.addCustom in a coroutine, returning its ActionResult
 * unchanged.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.ui.ActionResult

private suspend fun addCustomAction(vm: NetworkViewModel, d: String): ActionResult = vm.addCustom(d)
