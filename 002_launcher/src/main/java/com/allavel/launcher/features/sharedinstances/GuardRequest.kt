package com.allavel.launcher.features.sharedinstances

import kotlinx.coroutines.CompletableDeferred

/**
 * A question for the player, answered through [answer].
 */
class GuardRequest(
    val instanceName: String,
    val server: String,
    val current: Int,
    val required: Int,
    val guard: VersionGuard,
) {
    /**
     * Only the first completion takes effect. Anyone awaiting it suspends until the player
     * answers.
     */
    val answer = CompletableDeferred<GuardChoice>()
}
