/*
 * Calls onDismiss only when sessions.create returns true for body.
 */
package com.allavel.launcher.features.friends

suspend fun createSessionAndDismiss(
    sessions: PlaySessionService,
    body: PlaySessionBody,
    onDismiss: () -> Unit,
) {
    if (sessions.create(body)) onDismiss()
}
