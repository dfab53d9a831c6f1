/*
 * Fills a newly created instance from a source instance: it copies the custom icon, signals the
 * copying stage, and then copies the game directory except for excluded folders.
 */
package com.allavel.launcher.features.testlab.upgrade

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceClones
import java.nio.file.Files

internal suspend fun VersionUpgrade.copyInstance(
    source: Instance,
    created: Instance,
    onStage: (UpgradeStage) -> Unit,
    copyWorlds: Boolean,
) {
    // Mirror the source instance's custom icon onto the new instance.
    if (source.icon == "custom" && Files.exists(paths.customIcon(source.id))) {
        instances.setCustomIcon(created.id, paths.customIcon(source.id))
    }
    onStage(UpgradeStage.COPYING)
    // The excluded names are every ContentKind folder plus log and generated folders. "saves" is
    // added only when copyWorlds is false, so worlds are copied only on request.
    val skip = ContentKind.entries.map { it.folder }.toSet() + setOf(
        "logs", "crash-reports", "screenshots", ".allavel", ".mixin.out", ".fabric",
    ) + (if (copyWorlds) emptySet() else setOf("saves"))
    InstanceClones.copyFiltered(instances.gameDir(source.id), instances.gameDir(created.id), skip)
}
