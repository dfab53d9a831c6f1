/*
 * Binds an instance to a no-argument action that pushes an InstanceDestination, built from its id
 * and "content", onto the navigator.
 */
package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

internal class OpenInstanceAction(private val context: FeatureContext, private val instance: Instance) : () -> Unit {
    override fun invoke() { context.navigator.push(InstanceDestination(instance.id, "content")) }
}
