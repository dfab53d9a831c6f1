package com.allavel.launcher.features.modules.runtime

import java.nio.file.Path

/** A module located on disk, with its manifest and flags. */
data class ModuleSource(
    val manifest: ModuleManifest,
    val dir: Path,
    /** Where the module's state is stored. */
    val storageFile: Path,
    val official: Boolean,
    val dev: Boolean,
)
