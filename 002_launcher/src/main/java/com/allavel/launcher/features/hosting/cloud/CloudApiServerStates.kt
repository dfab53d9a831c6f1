package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.cloud.panel.PanelServer
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the state of one server, paired with its identifier.
 *
 * ### Obligations
 * - Never throws: a per-server failure is that server's null.
 * - Keyed per server: one server can never inherit another server's answer.
 */
internal suspend fun CoroutineScope.fetchState(
    server: PanelServer,
    fetch: suspend (String) -> String,
): Pair<String, String?> {
    val identifier = server.identifier
    // A failing fetch becomes null for this server alone, and the pair carries the identifier that
    // was asked for.
    val state = runCatching { fetch(server.identifier) }.getOrNull()
    return identifier to state
}
