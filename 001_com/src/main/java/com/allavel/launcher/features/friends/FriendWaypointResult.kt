/*
 * Serializable wrapper that carries exactly one FriendWaypoint under a "waypoint" key.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

@Serializable
data class FriendWaypointResult(val waypoint: FriendWaypoint)
