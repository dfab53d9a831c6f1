/*
 * Deletes the names held by a Delete dialog; other dialogs throw ClassCastException.
 */
package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.features.cloud.ui.ActionResult

suspend fun deleteNames(vm: FilesViewModel, d: FilesDialog): ActionResult = vm.delete((d as FilesDialog.Delete).names)
