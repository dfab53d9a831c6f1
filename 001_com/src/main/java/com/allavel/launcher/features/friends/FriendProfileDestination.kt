/*
 * Shows one friend's profile screen as a destination of the "friends" feature.
 */
package com.allavel.launcher.features.friends

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Route vers le profil d'un ami.
 */
class FriendProfileDestination(val friendId: String) : Destination {
    /**
     * Each friend id gives its own key, so friend "abc" yields "friend-profile:abc".
     */
    override val key = "friend-profile:$friendId"
    override val featureId = "friends"
    @Composable
    override fun Content(context: FeatureContext) {
        FriendProfileScreen(context, friendId)
    }
}
