package com.allavel.launcher.features.friends

/** Orders by presence status. */
private fun arrangeByStatus(): Comparator<Friend> =
    compareBy { a -> FriendsLogic.status(a.presence).ordinal }
