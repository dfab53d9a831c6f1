package com.allavel.launcher.core.storage

import java.io.IOException

/**
 * Thrown when a single zip entry is larger than [maxBytes].
 */
class ZipEntryTooLargeException(
    val entryName: String,
    val maxBytes: Int,
) : IOException("$entryName is larger than $maxBytes bytes")
