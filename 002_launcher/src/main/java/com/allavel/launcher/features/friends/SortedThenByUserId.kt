package com.allavel.launcher.features.friends

/** Tiebreak by user id. */
private fun Comparator<Friend>.sortedThenByUserId(): Comparator<Friend> =
    thenBy { a -> a.userId }
