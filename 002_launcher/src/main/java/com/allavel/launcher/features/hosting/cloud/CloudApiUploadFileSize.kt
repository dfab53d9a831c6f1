package com.allavel.launcher.features.hosting.cloud

import java.nio.file.Files
import java.nio.file.Path

/**
 * The size of an upload's source file, in bytes.
 *
 * ### Obligations
 * - Pure with respect to the network: it reads filesystem metadata only.
 */
internal fun CloudApi.fileSize(local: Path): Long =
    Files.size(local)
