/*
 * Pairs a Minecraft version with a loader and checks whether an instance already matches both.
 */
package com.allavel.launcher.features.testlab.matrix

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance

data class MatrixTarget(
    val minecraft: String,
    val loader: LoaderType,
) {
    /**
     * Vanilla shows only the version; other loaders append their display name.
     */
    val label: String
        get() = if (loader == LoaderType.VANILLA) minecraft else "$minecraft ${loader.displayName}"

    /** Whether [instance] already sits on this exact target. */
    fun matches(instance: Instance): Boolean =
        instance.minecraftVersion == minecraft && instance.loader == loader
}
