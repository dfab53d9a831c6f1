package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.cloud.panel.PanelServer

/**
 * Polls [fetch] for one [server], keying the result by the panel identifier so the caller
 * can apply it to its list cell-by-cell.
 *
 * A failed fetch yields a null state for that server instead of failing the whole poll.
 */
internal suspend fun fetchServerState(
    server: PanelServer,
    fetch: suspend (uuid: String) -> String?,
): Pair<String, String?> = server.identifier to runCatching { fetch(server.identifier) }.getOrNull()
