/*
 * Forwards the string to NetworkViewModel.removeCustom, returning its ActionResult unchanged.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.ui.ActionResult

private suspend fun removeCustomAction(vm: NetworkViewModel, d: String): ActionResult = vm.removeCustom(d)
