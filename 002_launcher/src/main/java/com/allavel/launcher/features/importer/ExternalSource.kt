package com.allavel.launcher.features.importer

import com.allavel.launcher.game.official.DetectionEnvironment
import java.nio.file.Path

/**
 * One external launcher type.
 */
interface ExternalSource {
    /**
     * The launcher this source handles. A source may skip recognizes and extras; they then give
     * false and empty extras.
     */
    val launcher: ExternalLauncher

    /** Candidate root directories for this launcher on the current machine. */
    fun defaultRoots(env: DetectionEnvironment): List<Path>

    /** True if [root] is something this launcher stores instances in. Default false. */
    fun recognizes(root: Path): Boolean = false

    /** Enumerate every instance under [root]. */
    fun scan(root: Path): List<FoundInstance>

    /** Extras for this launcher. Default empty. */
    fun extras(root: Path): SourceExtras = SourceExtras()
}
