package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the native picker and offers the chosen files for installing into [instance],
 * like a drop onto it.
 */
private suspend fun addFilesToInstance(services: AppServices, instance: Instance, chooseTitle: String) {
    // The picker runs on the IO dispatcher, off the caller's thread.
    val files = withContext(Dispatchers.IO) { pickAddFiles(chooseTitle) }
    // An empty pick offers nothing.
    if (files.isNotEmpty()) {
        services.dropInstall.offer(files, DropDestination.ToInstance(instance.id))
    }
}
