package com.allavel.launcher.features.friends

import com.allavel.launcher.i18n.UiText

/** État global du chat : historiques par ami, non-lus, indispos, envois en cours. */
data class ChatState(
    val conversations: Map<String, List<FriendMessage>> = emptyMap(),
    val loaded: Set<String> = emptySet(),
    val hasOlder: Map<String, Boolean> = emptyMap(),
    val unread: Map<String, Int> = emptyMap(),
    val unavailable: Set<String> = emptySet(),
    val error: UiText? = null,
    val sending: Set<String> = emptySet(),
) {
    /**
     * Recomputed on every read by summing all per-friend counts; an empty map gives zero, and
     * counts are never capped.
     */
    val totalUnread: Int get() = unread.values.sum()
}
