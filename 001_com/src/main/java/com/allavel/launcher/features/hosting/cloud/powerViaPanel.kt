package com.allavel.launcher.features.hosting.cloud

/**
 * Route a power signal for the given server through the panel.
 */
internal suspend fun powerViaPanel(
    viaPanel: suspend (String, String) -> Unit, server: CloudServer, signal: String
) = viaPanel(server.identifier, signal)
