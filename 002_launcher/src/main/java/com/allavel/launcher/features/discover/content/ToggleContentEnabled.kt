package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

import kotlinx.coroutines.CoroutineScope

internal class ToggleContentEnabled(
    private val hilt: InstanceContent,
    private val i: Instance,
    private val file: ContentFile,
    private val scope: CoroutineScope,
    private val fcx: FeatureContext

) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Each call builds a new SetContentEnabled, so the dispatched work captures this call's
        // enabled value and not a shared one.
        scope.io(fcx, SetContentEnabled(hilt, i, file, enabled))
    }
}
