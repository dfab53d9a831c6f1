package com.allavel.launcher.features.hosting.cloud

/**
 * Sends the power signal for the server through the panel.
 */
private suspend fun powerViaPanel(
    viaPanel: suspend (String, String) -> Unit,
    server: CloudServer,
    signal: String,
) {
    // Exceptions from viaPanel propagate unchanged, since nothing here catches them.
    viaPanel(server.identifier, signal)
}
