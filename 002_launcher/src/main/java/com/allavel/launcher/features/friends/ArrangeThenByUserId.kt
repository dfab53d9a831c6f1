package com.allavel.launcher.features.friends

/** Tiebreak by user id. */
private fun Comparator<Friend>.arrangeThenByUserId(): Comparator<Friend> =
    thenBy { a -> a.userId }
