package com.allavel.launcher.features.servers.join

import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.protocol.ServerAddress

/**
 * A server we can hand to a client: the [address] it connects to and the [requirement]
 * for joining it. [name] is the label shown for it; [icon] is an icon name, "terrain" by
 * default. [packLink] is an explicit pack link to offer, if any.
 */
data class JoinTarget(
    val name: String,
    val address: ServerAddress,
    val requirement: JoinRequirement.Game,
    val icon: String = "terrain",
    val packLink: String? = null,
)
