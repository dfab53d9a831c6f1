package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.Serializable

/** Why a member's shared instance ended. */
@Serializable
enum class SharedEnd {
    /** The owner stopped sharing it, or it is gone on the server. */
    REVOKED,

    /** The member no longer has access. */
    NO_ACCESS,
}
