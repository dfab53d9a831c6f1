/*
 * Holds one launcher-managed Java runtime with its size in bytes and optional details.
 */
package com.allavel.launcher.features.java

import com.allavel.launcher.game.java.InstalledRuntime
import com.allavel.launcher.game.java.JavaDetails

data class ManagedJava(
    val runtime: InstalledRuntime,
    /** Size in bytes. */
    val bytes: Long,
    val details: JavaDetails?,
)
