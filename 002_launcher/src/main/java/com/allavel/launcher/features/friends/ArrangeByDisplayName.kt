package com.allavel.launcher.features.friends

/** Orders by display name with the given string comparator. */
fun arrangeByDisplayName(comparator: Comparator<String>): Comparator<Friend> =
    java.util.Comparator { a, b -> comparator.compare(FriendsLogic.displayName(a), FriendsLogic.displayName(b)) }
