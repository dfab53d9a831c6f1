package com.allavel.launcher.features.aiassist.fps

import com.allavel.launcher.features.aiassist.crash.ModEntry
import com.allavel.launcher.game.loaders.LoaderType

/**
 * The data the FPS analysis reasons over.
 */
data class FpsFacts(
    val loader: LoaderType,
    val minecraftVersion: String,
    val cpuCores: Int,
    /** Total physical RAM in MB; null when unknown. */
    val physicalMb: Long?,
    /** Maximum game memory in MB. */
    val maxMemoryMb: Int,
    /** Graphics adapter description; null when unknown. */
    val gpu: String?,
    val mods: List<ModEntry>,
    /** Game options as key/value pairs. */
    val options: Map<String, String>,
    /** A shader pack is in use. */
    val shadersOn: Boolean,
    /** How often the server fell behind, and the worst delay seen. */
    val serverLagCount: Int,
    val serverLagWorstMs: Int,
)
