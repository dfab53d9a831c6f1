/*
 * Groups a module's id, folder path and manifest into one value.
 */
package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.runtime.ModuleManifest
import java.nio.file.Path

/**
 * Equality and hashing compare all three properties together.
 */
data class DevModule(
    val id: String,
    val folder: Path,
    val manifest: ModuleManifest,
)
