/*
 * Serializable holder for many FriendWaypoint entries; when decoding, a missing "waypoints" key
 * gives an empty list.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

@Serializable
data class FriendWaypoints(val waypoints: List<FriendWaypoint> = emptyList())
