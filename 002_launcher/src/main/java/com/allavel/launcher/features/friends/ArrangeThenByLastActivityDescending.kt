package com.allavel.launcher.features.friends

/** Most recent session first (onlineSince, falling back to lastSeen). */
private fun Comparator<Friend>.arrangeThenByLastActivityDescending(): Comparator<Friend> =
    thenByDescending { a -> a.presence.onlineSince ?: a.presence.lastSeen.orEmpty() }
