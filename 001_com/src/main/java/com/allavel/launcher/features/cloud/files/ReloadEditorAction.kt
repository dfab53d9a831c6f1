/*
 * Reloads the editor model the same way as the initial load, reusing the known size.
 */
package com.allavel.launcher.features.cloud.files

private suspend fun reloadEditorAction(vm: EditorViewModel, knownSize: Long?) = vm.load(knownSize)
