/*
 * Renames the Rename dialog's file to n; other dialogs throw ClassCastException.
 */
package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.features.cloud.ui.ActionResult

suspend fun renameFile(vm: FilesViewModel, d: FilesDialog, n: String): ActionResult = vm.rename((d as FilesDialog.Rename).name, n)
