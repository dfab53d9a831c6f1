package com.allavel.launcher.features.aiassist.change

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.features.aiassist.crash.ModEntry
import com.allavel.launcher.instances.Instance

/** Finds the installed file behind a mod entry. */
internal fun InstanceChanger.findModFile(instance: Instance, mod: ModEntry): ContentFile? =
    content.scan(instance.id).ofKind(ContentKind.MODS).firstOrNull { it.baseName == mod.fileName }
