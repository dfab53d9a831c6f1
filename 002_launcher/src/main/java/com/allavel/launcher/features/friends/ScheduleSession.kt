package com.allavel.launcher.features.friends

/**
 * Dismisses the dialog only when the session was created.
 */
internal suspend fun scheduleSession(sessions: PlaySessionService, body: PlaySessionBody, onDismiss: () -> Unit) {
    // When create returns false the dialog stays open.
    if (sessions.create(body)) onDismiss()
}
