package com.allavel.launcher.features.testlab.matrix

import com.allavel.launcher.instances.Instance

/** Prepares and discards the instance used for one [MatrixTarget]. */
interface MatrixEnvironment {
    /**
     * A null result means no instance was prepared for this target.
     */
    suspend fun prepare(source: Instance, target: MatrixTarget): PreparedTarget?
    suspend fun discard(instanceId: String)
}
