package com.allavel.launcher.features.aiassist.crash

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.instances.Instance

/** The installed file behind [mod] in [instance]'s mods directory, if present. */
internal suspend fun CrashFixer.findModFile(instance: Instance, mod: ModEntry): ContentFile? =
    content.scan(instance.id).ofKind(ContentKind.MODS).firstOrNull { it.baseName == mod.fileName }
