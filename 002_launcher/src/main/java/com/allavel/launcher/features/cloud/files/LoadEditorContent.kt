package com.allavel.launcher.features.cloud.files

/**
 * The LaunchedEffect body extracted from FileEditorScreen: load the file
 * contents into the editor view-model, passing along the known size.
 */
internal suspend fun loadEditorContent(
  vm: EditorViewModel,
  size: Long?,
) {
  // Size may be null; it is passed to load unchanged.
  vm.load(size)
}
