package com.allavel.launcher.features.storage

/** A condition under which a cleanup is refused. */
enum class CleanupBlock {
    /**
     * A plan carries at most one of these, in blockedBy.
     */
    GAME_RUNNING,
    SERVER_RUNNING,
    INSTALL_RUNNING,
    UPDATE_DOWNLOADING,
    WORLD_TASK_RUNNING,
}
