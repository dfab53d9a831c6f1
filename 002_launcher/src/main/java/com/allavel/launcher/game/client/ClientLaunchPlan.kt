package com.allavel.launcher.game.client

/**
 * The resolved client plan for one launch.
 *
 * @property build the build to deliver, or null when the client is absent from this launch.
 * @property needsFabricProfile true for a vanilla launch with the client enabled: the client runs
 *   on Fabric, so the launcher swaps in Fabric for that launch and the instance's saved loader is
 *   left untouched.
 */
data class ClientLaunchPlan(
    val useClient: Boolean,
    val build: ClientBuild?,
    val needsFabricProfile: Boolean,
)
