package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

internal class SetContentLocked(
    private val fcx: FeatureContext,
    private val i: Instance,
    private val file: ContentFile,
    private val locked: Boolean
) : () -> Unit {
    /**
     * The lock is stored under file.lockKey through the instances service, not through
     * InstanceContent.
     */
    override fun invoke() = fcx.services.instances.setContentLocked(i.id, file.lockKey, locked)
}
