/*
 * Creates a session through an authorized call and returns it without changing cached state.
 */
package com.allavel.launcher.features.friends

internal suspend fun PlaySessionService.createPlaySession(body: PlaySessionBody): PlaySession {
    val created = account.authorized { client.createSession(it, body) }
    return created
}
