/*
 * Holds an id and a name as a kotlinx-serializable value with generated equality.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

@Serializable
data class FriendInviteMod(
  val id: String,
  val name: String
)
