package com.allavel.launcher.features.friends

/** Orders messages by ascending [FriendMessage.seq]. */
class FriendMessageBySeq : Comparator<FriendMessage> {
    /**
     * compareValues avoids subtraction overflow, and messages with equal seq compare as equal.
     */
    override fun compare(a: FriendMessage, b: FriendMessage): Int = compareValues(a.seq, b.seq)
}
