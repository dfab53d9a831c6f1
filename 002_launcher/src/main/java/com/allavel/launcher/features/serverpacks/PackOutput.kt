package com.allavel.launcher.features.serverpacks

import java.nio.file.Path

/** The exported pack's shape — a folder, or a zip. */
sealed interface PackOutput {
    /**
     * Both variants are data classes, so equal paths compare equal.
     */
    data class Folder(val dir: Path) : PackOutput
    data class Zip(val file: Path) : PackOutput
}
