/*
 * Suspending function object that returns true only when both arguments are true.
 */
package com.allavel.launcher.features.friends

internal class FriendChatServiceStartSignedIn : suspend (Boolean, Boolean) -> Boolean {
    override suspend fun invoke(a: Boolean, b: Boolean): Boolean =
        a && b
}
