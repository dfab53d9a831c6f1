package com.allavel.launcher.features.friends

/** The friend list orders [FriendsLogic.arrange] offers. */
enum class FriendSort { STATUS, NAME, RECENT }
