package com.allavel.launcher.features.modpacks.enzpack

import java.nio.file.Path

/**
 * Resolves locally-copied files to verified CurseForge refs.
 * Returns relative path -> ref, or null when no result is available.
 */
fun interface CfRefLookup {
    /**
     * Null means no answer at all, which differs from an empty map meaning no matches.
     */
    suspend fun lookup(files: Map<String, Path>): Map<String, CfVerifiedRef>?
}
