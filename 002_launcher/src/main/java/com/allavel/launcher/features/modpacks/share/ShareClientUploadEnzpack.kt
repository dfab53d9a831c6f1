/*
 * Reports whether the pack file at the given path is an Enzpack by passing it to
 * Enzpack.isEnzpack.
 */
package com.allavel.launcher.features.modpacks.share

import com.allavel.launcher.features.modpacks.enzpack.Enzpack
import java.nio.file.Path

internal suspend fun uploadIsEnzpack(mrpack: Path): Boolean = Enzpack.isEnzpack(mrpack)
