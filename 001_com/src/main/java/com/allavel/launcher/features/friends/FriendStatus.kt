package com.allavel.launcher.features.friends

/**
 * A friend's status as [FriendsLogic.status] reads it from the presence; the declaration order is
 * the status sort order (playing first, offline last).
 */
enum class FriendStatus {
    PLAYING, IN_LAUNCHER, ONLINE, IDLE, OFFLINE;

    /** Anything but offline counts as online. */
    val isOnline: Boolean get() = this != OFFLINE
}
