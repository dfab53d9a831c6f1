/*
 * Asks the view model to decompress a remote file, identified only by its name.
 */
package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.features.cloud.api.RemoteFile
import com.allavel.launcher.features.cloud.ui.ActionResult

suspend fun decompressFile(vm: FilesViewModel, f: RemoteFile): ActionResult = vm.decompress(f.name)
