/*
 * Ties one friend's id to a shell destination that renders FriendChatScreen under the friends
 * feature.
 */
package com.allavel.launcher.features.friends

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Destination showing the chat screen for a single friend.
 */
class FriendChatDestination(val friendId: String) : Destination {
    /**
     * Includes friendId, so each friend's chat gets its own key.
     */
    override val key = "friend-chat:$friendId"
    override val featureId = "friends"
    @Composable override fun Content(context: FeatureContext) =
        FriendChatScreen(context, friendId)
}
