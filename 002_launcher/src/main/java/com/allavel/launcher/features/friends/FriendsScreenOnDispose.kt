package com.allavel.launcher.features.friends

import androidx.compose.runtime.DisposableEffectResult

/** Tells the service that the friends panel was hidden. */
class FriendsScreenOnDispose(private val friends: FriendsService) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        friends.panelHidden()
    }
}
