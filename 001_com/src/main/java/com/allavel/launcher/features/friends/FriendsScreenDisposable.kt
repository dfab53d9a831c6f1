package com.allavel.launcher.features.friends

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose calls dispose when the effect leaves composition or its keys change.
 */
private fun friendsScreenDisposable(friends: FriendsService): DisposableEffectResult {
    return object : DisposableEffectResult { override fun dispose() { friends.panelHidden() } }
}
