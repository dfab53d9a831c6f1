/*
 * Starts loading the editor model, passing along any file size already known.
 */
package com.allavel.launcher.features.cloud.files

private suspend fun loadEditorAction(vm: EditorViewModel, knownSize: Long?) = vm.load(knownSize)
