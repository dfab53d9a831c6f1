package com.allavel.launcher.features.hosting.plugins

/** Detects a cloud plugin [folder]. */
suspend fun detectCloudFolder(folder: CloudPluginFolder): CloudPluginFolder.Detected = folder.detect()
