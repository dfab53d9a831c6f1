/*
 * Cancels a session on the server, then removes it from local state.
 */
package com.allavel.launcher.features.friends

import kotlinx.coroutines.flow.update

internal suspend fun PlaySessionService.cancelPlaySession(session: PlaySession) {
    account.authorized { client.cancelSession(it, session.id) }
    // A null session list stays null.
    _state.update { current -> current.copy(sessions = current.sessions?.filterNot { it.id == session.id }) }
}
