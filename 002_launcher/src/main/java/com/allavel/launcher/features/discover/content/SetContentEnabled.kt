package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.instances.Instance

internal class SetContentEnabled(
    private val hilt: InstanceContent,
    private val i: Instance,
    private val file: ContentFile,
    private val enabled: Boolean
) : () -> Unit {
    /**
     * Runs on the caller's thread. ToggleContentEnabled dispatches it through scope.io.
     */
    override fun invoke() = hilt.setEnabled(i.id, file, enabled)
}
