/*
 * Adapts TestLab.isActive into a String-to-Boolean function that takes an instance id.
 */
package com.allavel.launcher.features.testlab

internal class TestLabSafeModpackUpdate11(private val receiver: TestLab) : (String) -> Boolean {
    override operator fun invoke(instanceId: String): Boolean = receiver.isActive(instanceId)
}
