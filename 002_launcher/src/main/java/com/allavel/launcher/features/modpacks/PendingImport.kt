package com.allavel.launcher.features.modpacks

import java.nio.file.Path

/**
 * What the user asked to import: a local modpack file or a shared modpack code.
 */
sealed interface PendingImport {
    /** Local modpack file. */
    data class LocalFile(val path: Path) : PendingImport

    /** Shared modpack identified by its code. */
    data class Share(val code: String) : PendingImport
}
