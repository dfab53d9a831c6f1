package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.ModMetadataReader
import com.allavel.launcher.features.modtools.check.PreLaunchRules

/** Mod ids the update's jar will register: the pre-launch loaded entries of its metadata for the
 *  target's loader and Minecraft version. */
private fun expectedModIdsOf(update: ContentUpdate, target: ModServerTarget): Set<String> =
    PreLaunchRules.loadedEntries(
        ModMetadataReader.read(update.file.path),
        target.loader, target.server.minecraftVersion,
    ).map { it.id }.toSet()
