package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.instances.Instance

import java.nio.file.Files

/**
 * Disables the mod file of [fix] in [instance], if that file still exists.
 */
internal suspend fun disableModFix(
    fix: ModFix.Disable,
    service: PreLaunchService,
    instance: Instance,
) {
    // The file may have been removed since this fix was offered; a missing file is skipped
    // silently.
    if (Files.exists(fix.path)) {
        val described = service.services.content.describe(ContentKind.MODS, fix.path)
        service.services.content.setEnabled(instance.id, described, enabled = false)
    }
}
