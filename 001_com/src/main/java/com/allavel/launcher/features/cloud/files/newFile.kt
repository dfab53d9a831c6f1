/*
 * Creates a file named n through the view model, returning its ActionResult.
 */
package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.features.cloud.ui.ActionResult

suspend fun newFile(vm: FilesViewModel, n: String): ActionResult = vm.newFile(n)
