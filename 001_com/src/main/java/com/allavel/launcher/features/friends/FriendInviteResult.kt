/*
 * Wraps one FriendInvite under the key "invite"; FriendInvite must also be serializable.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

@Serializable
data class FriendInviteResult(
  val invite: FriendInvite
)
