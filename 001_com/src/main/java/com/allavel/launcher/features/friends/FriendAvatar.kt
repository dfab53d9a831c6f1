package com.allavel.launcher.features.friends

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.allavel.launcher.ui.components.PlayerHead

/**
 * A friend's picture: the head of their Minecraft skin (from mc-heads.net) when their profile
 * shows one, else the plain placeholder head. [name] is kept for the caller's label.
 */
@Composable
fun FriendAvatar(name: String, mcUuid: String?, size: Dp, modifier: Modifier = Modifier) {
    val undashed = mcUuid?.replace("-", "")?.takeIf { it.length == 32 }
    PlayerHead(undashed?.let { "https://mc-heads.net/skin/$it" }, size, modifier)
}
