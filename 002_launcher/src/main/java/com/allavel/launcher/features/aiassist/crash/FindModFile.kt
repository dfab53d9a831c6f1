package com.allavel.launcher.features.aiassist.crash

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.instances.Instance

/**
 * Finds the installed mod file whose base name matches the file name of [mod],
 * or null if there is none.
 */
internal fun CrashFixer.findModFile(instance: Instance, mod: ModEntry): ContentFile? =
    content.scan(instance.id)
        .ofKind(ContentKind.MODS)
        .firstOrNull { it.baseName == mod.fileName }
