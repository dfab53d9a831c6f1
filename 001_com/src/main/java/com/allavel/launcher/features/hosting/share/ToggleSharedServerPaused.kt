package com.allavel.launcher.features.hosting.share

/** Kehrt die Pause eines freigegebenen Servers um. */
internal suspend fun toggleSharedServerPaused(controller: ShareController, server: SharedServer) =
    runCatching { controller.setPaused(server.id, !server.paused) }.let {}
