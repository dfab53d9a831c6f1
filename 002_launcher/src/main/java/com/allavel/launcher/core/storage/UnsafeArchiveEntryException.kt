package com.allavel.launcher.core.storage

import java.io.IOException

/**
 * Thrown when an archive entry is rejected as unsafe.
 */
class UnsafeArchiveEntryException(
    val entryName: String,
    reason: String,
) : IOException("Blocked archive entry \"$entryName\": $reason")
