/*
 * Bundles a list of missing instances with a single source path.
 */
package com.allavel.launcher.features.repair

import com.allavel.launcher.instances.Instance
import java.nio.file.Path

data class ListRecovery(
    val missing: List<Instance>,
    val source: Path,
)
