/*
 * Forwards the string to NetworkViewModel.saveMc and returns its ActionResult unchanged.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.ui.ActionResult

private suspend fun saveMcAction(vm: NetworkViewModel, it: String): ActionResult = vm.saveMc(it)
