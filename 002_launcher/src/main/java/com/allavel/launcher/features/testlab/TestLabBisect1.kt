/*
 * Wraps InstanceManager.gameDir as a String-to-Path function that maps an instance id to its game
 * directory.
 */
package com.allavel.launcher.features.testlab

import com.allavel.launcher.instances.InstanceManager

import java.nio.file.Path

internal class TestLabBisect1(private val receiver: InstanceManager) : (String) -> Path {
    override operator fun invoke(instanceId: String): Path = receiver.gameDir(instanceId)
}
