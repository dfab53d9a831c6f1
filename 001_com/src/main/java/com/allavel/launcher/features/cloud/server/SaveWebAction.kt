/*
 * Forwards the string to NetworkViewModel.saveWeb and returns its ActionResult unchanged.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.ui.ActionResult

private suspend fun saveWebAction(vm: NetworkViewModel, it: String): ActionResult = vm.saveWeb(it)
