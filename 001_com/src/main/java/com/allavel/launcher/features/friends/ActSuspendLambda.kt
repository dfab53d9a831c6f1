/*
 * Wraps a suspending String-to-PartyState function so a class instance can be called directly.
 */
package com.allavel.launcher.features.friends

internal class ActSuspendLambda(
    private val action: suspend (String) -> PartyState,
) : suspend (String) -> PartyState {
    override suspend fun invoke(it: String): PartyState = action(it)
}
