package com.allavel.launcher.features.aiassist.change

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.features.aiassist.crash.ModEntry
import com.allavel.launcher.instances.Instance

/** The on-disk mod file matching [mod] (by base name), or `null` if none matches. */
internal suspend fun findModFile(
    content: InstanceContent,
    instance: Instance,
    mod: ModEntry,
): ContentFile? =
    content.scan(instance.id).ofKind(ContentKind.MODS).firstOrNull { it.baseName == mod.fileName }
