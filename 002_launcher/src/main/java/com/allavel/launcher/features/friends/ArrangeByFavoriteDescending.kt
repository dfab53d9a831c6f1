package com.allavel.launcher.features.friends

/** Favorites first. */
private fun arrangeByFavoriteDescending(): Comparator<Friend> =
    compareByDescending { a -> a.prefs.favorite }
