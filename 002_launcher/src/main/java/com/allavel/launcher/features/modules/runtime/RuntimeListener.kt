package com.allavel.launcher.features.modules.runtime

/** Observer for runtime events of a [ModuleRuntime]; every callback defaults to doing nothing. */
interface RuntimeListener {
  /**
   * Empty default bodies let a listener override only the events it needs.
   */
  fun onHandlerError(runtime: ModuleRuntime, message: String) {}
  fun onAutoDisabled(runtime: ModuleRuntime) {}
}
