/*
 * Adapts the rollout-health client into a suspending two-string predicate, passed as rolloutHealth
 * to LauncherUpdates.
 */
package com.allavel.launcher.core

import com.allavel.launcher.core.update.RolloutHealthClient

/** Bound reference to [RolloutHealthClient.healthy]. */
internal class UpdatesHealthyReference(private val client: RolloutHealthClient) :
    suspend (String, String) -> Boolean {
    override suspend fun invoke(versionCode: String, commit: String): Boolean =
        client.healthy(versionCode, commit)
}
