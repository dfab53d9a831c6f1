package com.allavel.launcher.features.testlab.matrix

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.features.testlab.upgrade.MissingPolicy
import com.allavel.launcher.features.testlab.upgrade.VersionUpgrade
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceClones
import com.allavel.launcher.instances.InstanceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Prepares a matrix target on a clone of the source instance, never on the source itself;
 * mods without a compatible version for the target are left out.
 */
class CloneMatrixEnvironment(
    private val clones: InstanceClones,
    private val instances: InstanceManager,
    private val upgrade: VersionUpgrade,
) : MatrixEnvironment {

    override suspend fun prepare(source: Instance, target: MatrixTarget): PreparedTarget? {
        if (target.matches(source)) {
            // Same version: a plain clone of the source is enough.
            val instance = clones.create(source)
            return PreparedTarget(
                instance = instance,
                loaderVersion = source.loaderVersion,
                installed = 0,
                leftOut = 0,
            )
        }
        // This copy is used only for the loader lookup and the check; the source instance itself
        // is never changed.
        val retargeted = source.copy(
            loader = target.loader,
        )
        val minecraft = target.minecraft
        val loaderVersion = upgrade.loaderFor(retargeted, minecraft) ?: return null
        val check = upgrade.check(retargeted, minecraft, loaderVersion)

        // The clone is made only after the loader lookup and check, so an early null return leaves
        // nothing behind; from here on, any failure discards it.
        val clone = clones.create(source)
        try {
            // Clear the cloned content folders; compatible mods are installed afresh below.
            withContext(Dispatchers.IO) {
                for (kind in ContentKind.entries) {
                    FileTrees.deleteRecursively(instances.gameDir(clone.id).resolve(kind.folder), true)
                }
            }
            val target2 = clone.copy(
                minecraftVersion = minecraft,
                loader = target.loader,
                loaderVersion = loaderVersion.takeUnless {
                    // Vanilla targets, and an empty loader version, store null rather than a
                    // version string.
                    target.loader == LoaderType.VANILLA || it.isEmpty()
                },
                modpack = null,
            )
            // The retargeted copy is registered before mods are installed into it; the result is
            // then read back through require.
            instances.registerTransient(target2)
            val installed = upgrade.installCompatible(target2, check, MissingPolicy.LEAVE_OUT)
            return PreparedTarget(
                instance = instances.require(target2.id),
                loaderVersion = target2.loaderVersion,
                installed = installed.installed,
                leftOut = installed.leftOut,
            )
        } catch (t: Throwable) {
            // Drop the clone on any failure, even when the caller was cancelled.
            withContext(NonCancellable) { clones.discard(clone.id) }
            // Rethrows every throwable, cancellation included, once the clone is gone.
            throw t
        }
    }

    override suspend fun discard(instanceId: String) {
        clones.discard(instanceId)
    }
}
