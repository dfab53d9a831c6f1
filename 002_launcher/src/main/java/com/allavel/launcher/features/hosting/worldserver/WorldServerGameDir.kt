/*
 * Adapts an InstanceManager into a plain function from an instance name to that instance's game
 * directory by calling gameDir on each call.
 */
package com.allavel.launcher.features.hosting.worldserver

import com.allavel.launcher.instances.InstanceManager
import java.nio.file.Path

private class WorldServerGameDir(
    private val receiver: InstanceManager,
) : (String) -> Path {

    override operator fun invoke(instanceName: String): Path =
        receiver.gameDir(instanceName)
}
