/*
 * A friend's identity plus an optional uuid and mcName; canAdd requires both to be non-null.
 */
package com.allavel.launcher.features.hosting.local

data class FriendPlayer(
    val userId: String,
    val friendName: String,
    val uuid: String?,
    val mcName: String?
) {
    val canAdd: Boolean get() = uuid != null && mcName != null
}
