package com.allavel.launcher.features.friends

/** Online friends first. */
private fun arrangeByOnlineStatusDescending(): Comparator<Friend> =
    compareByDescending { a -> FriendsLogic.status(a.presence).isOnline }
