/*
 * Builds a no-argument action that, when invoked, pushes an InstanceDestination for the captured
 * instance's id with the "content" argument onto the feature context's navigator.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

internal class OpenInstanceContentAction(
    private val context: FeatureContext,
    private val instance: Instance,
) : () -> Unit {
    override fun invoke() {
        context.navigator.push(
            InstanceDestination(
                instance.id,
                "content",
            ),
        )
    }
}
