package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.instances.Instance

import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the blocking file dialog on the IO dispatcher so the calling coroutine's thread stays free.
 */
private suspend fun pickPackFiles(chooseTitle: String): List<Path> = withContext(Dispatchers.IO) {
    FilePickers.openFiles(chooseTitle, setOf("jar", "zip", "mrpack", "enzpack"))
}

// Lar brukeren velge pakkefiler og sender dem til den valgte instansen.
private suspend fun addFilesToInstance(services: AppServices, instance: Instance, chooseTitle: String) {
    val files = pickPackFiles(chooseTitle)
    // An empty selection offers nothing, so the drop-install service never receives an empty list.
    if (files.isNotEmpty()) services.dropInstall.offer(files, DropDestination.ToInstance(instance.id))
}

// null = detekteringen feilet.
private fun detectSafely(paths: List<Path>): List<Detected>? =
    runCatching { DropDetector.detectAll(paths.take(50)) }.getOrNull()
