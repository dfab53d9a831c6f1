package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

import kotlinx.coroutines.CoroutineScope

internal class ToggleContentLocked(
    private val fcx: FeatureContext,
    private val i: Instance,
    private val file: ContentFile,
    private val scope: CoroutineScope
) : (Boolean) -> Unit {
    /**
     * Dispatches like ToggleContentEnabled, but uses fcx services, so no InstanceContent is
     * needed.
     */
    override fun invoke(locked: Boolean) = scope.io(fcx, SetContentLocked(fcx, i, file, locked))
}
