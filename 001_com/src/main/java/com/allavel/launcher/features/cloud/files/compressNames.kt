/*
 * Passes a Compress dialog's names and n to compress; other dialogs throw ClassCastException.
 */
package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.features.cloud.ui.ActionResult

suspend fun compressNames(vm: FilesViewModel, d: FilesDialog, n: String): ActionResult = vm.compress((d as FilesDialog.Compress).names, n)
