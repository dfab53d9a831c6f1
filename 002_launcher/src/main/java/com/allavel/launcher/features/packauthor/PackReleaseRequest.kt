package com.allavel.launcher.features.packauthor

import com.allavel.launcher.features.modpacks.export.ExportFormat
import java.nio.file.Path

/** Input for a release build. [folder] = source folder. */
data class PackReleaseRequest(
    val version: String,
    val folder: Path,
    val clientFormat: ExportFormat = ExportFormat.MRPACK,
    val configs: Boolean = true,
    val eulaAccepted: Boolean = false,
    val memoryMb: Int = 4096,
)
