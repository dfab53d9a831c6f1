package com.allavel.launcher.game

/**
 * High-level phases of an install.
 */
enum class InstallStage {
    /**
     * Reordering these entries changes their ordinal values and their compareTo results.
     */
    METADATA,
    JAVA,
    LOADER,
    LIBRARIES,
    ASSETS,
    FINALIZING,
}
