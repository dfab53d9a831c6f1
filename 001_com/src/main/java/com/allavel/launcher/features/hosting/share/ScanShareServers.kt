package com.allavel.launcher.features.hosting.share

/** Startet einen Server-Scan über den Controller. */
internal suspend fun scanShareServers(controller: ShareController) = controller.scan()
