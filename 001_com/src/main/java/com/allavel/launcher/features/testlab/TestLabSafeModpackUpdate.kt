/*
 * Wires the test lab's clones, step and isActive check into a SafeModpackUpdate and runs it
 * against the instance, reporting progress through onPhase. Clone updates go through
 * SafeModpackCloneUpdate, and real updates go through packs.updateInPlace, both for the same
 * origin and target. The scratch path is cleared in a finally block, so cleanup happens whether
 * run returns or throws.
 */
package com.allavel.launcher.features.testlab

import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.features.modpacks.update.ModpackUpdater
import com.allavel.launcher.features.modpacks.update.ModpackUpdates
import com.allavel.launcher.features.modpacks.update.PackVersion
import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.ModpackOrigin
import java.nio.file.Path

/**
 * Builds a [SafeModpackUpdate] from the lab's clones and step and runs it against [instance].
 * The [scratch] directory is always deleted afterwards; failures while deleting are ignored.
 */
suspend fun TestLab.safeModpackUpdate(
    instance: Instance,
    packs: ModpackUpdates,
    origin: ModpackOrigin,
    target: PackVersion,
    cloneUpdater: ModpackUpdater,
    scratch: Path?,
    onPhase: (SafeUpdatePhase, TestLaunchStatus?) -> Unit,
): SafeUpdateResult {
    try {
        // The real-instance callback drops stage progress and returns the update's written and
        // removed combined with +.
        val update = SafeModpackUpdate(
            clones = clones,
            step = step,
            isRunning = ::isActive,
            updateClone = SafeModpackCloneUpdate(packs, origin, target, cloneUpdater)::invoke,
            updateReal = { id -> packs.updateInPlace(id, origin, target, onStage = {}).let { it.written + it.removed } },
        )
        return update.run(instance, onPhase)
    } finally {
        // A null scratch makes !! throw inside runCatching, which swallows it, so nothing is
        // deleted in that case.
        runCatching { FileTrees.deleteRecursively(scratch!!) }
    }
}
