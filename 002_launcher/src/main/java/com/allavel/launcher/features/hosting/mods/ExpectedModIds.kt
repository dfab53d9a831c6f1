package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.ModMetadataReader
import com.allavel.launcher.features.modtools.check.PreLaunchRules

/**
 * Mod ids the update's jar provides as loaded entries for the target's loader and Minecraft version.
 */
internal class ExpectedModIds(
    private val update: ContentUpdate,
    private val target: ModServerTarget,
) {
    suspend operator fun invoke(): Set<String> {
        val meta = ModMetadataReader.read(update.file.path)
        // Only entries counted as loaded for this loader and Minecraft version contribute;
        // repeated ids collapse into one set element.
        return PreLaunchRules.loadedEntries(meta, target.loader, target.server.minecraftVersion)
            .map { it.id }
            .toSet()
    }
}
