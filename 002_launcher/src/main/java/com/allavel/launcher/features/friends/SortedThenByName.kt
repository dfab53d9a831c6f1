package com.allavel.launcher.features.friends

/** Name tiebreak with the given string comparator. */
private fun Comparator<Friend>.sortedThenByName(comparator: Comparator<String>): Comparator<Friend> =
    thenBy(comparator) { a -> a.name }
