package com.allavel.launcher.features.importer

import java.nio.file.Path

/**
 * Per-instance settings read from the source launcher. All fields are
 * optional; a source that doesn't record a value just leaves it null.
 */
data class FoundSettings(
    /** JVM memory in MB, as declared by the source launcher. */
    val minMemoryMb: Int? = null,
    val maxMemoryMb: Int? = null,
    /** Extra JVM arguments. */
    val jvmArgs: String? = null,
    /** A custom java executable, when the source launcher used one. */
    val javaPath: Path? = null,
) {
    /**
     * Blank jvmArgs count as absent, so whitespace-only arguments alone still leave the settings
     * empty.
     */
    val isEmpty: Boolean
        get() = minMemoryMb == null && maxMemoryMb == null && jvmArgs.isNullOrBlank() && javaPath == null
}
