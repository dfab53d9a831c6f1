/*
 * Passes straight through to NetworkViewModel.addPort, returning its ActionResult unchanged.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.ui.ActionResult

private suspend fun addPortAction(vm: NetworkViewModel): ActionResult = vm.addPort()
