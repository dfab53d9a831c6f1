/*
 * Creates shortcuts for one instance and turns the result into a notice for the user; nothing is
 * thrown to the caller, because runCatching wraps the whole write and both outcomes end in the
 * notifier.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.ShortcutLocation
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the shortcuts off the main thread and reports the outcome through the notifier.
 */
internal suspend fun createShortcut(
  services: AppServices,
  instance: Instance,
  locations: Set<ShortcutLocation>,
  os: OsFamily,
  description: String,
) {
  runCatching {
    // The write runs on the IO dispatcher, and the notices below run back on the caller's context
    // once withContext returns.
    withContext(Dispatchers.IO) {
      InstanceShortcuts.create(services = services, instance = instance, locations = locations, os = os, description = description)
    }
  }.onSuccess {
    services.notifier.info(UiText.of(ShortcutStrings.created, instance.name))
  }.onFailure {
    services.notifier.error(it.toUiText())
  }
}
