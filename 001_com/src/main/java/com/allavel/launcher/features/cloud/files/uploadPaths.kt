/*
 * Uploads all given local paths in one view model call, returning one ActionResult.
 */
package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.features.cloud.ui.ActionResult

suspend fun uploadPaths(vm: FilesViewModel, paths: List<java.nio.file.Path>): ActionResult = vm.upload(paths)
