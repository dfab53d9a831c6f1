/*
 * Sends an RSVP answer, then swaps the session the server returns into the cached list by id.
 */
package com.allavel.launcher.features.friends

import kotlinx.coroutines.flow.update

internal suspend fun PlaySessionService.rsvpPlaySession(
    session: PlaySession,
    answer: String,
) {
    val updated = account.authorized { client.rsvp(it, session.id, answer) }
    // A null list stays null.
    _state.update { current ->
        current.copy(sessions = current.sessions?.map { if (it.id == updated.id) updated else it })
    }
}
