package com.allavel.launcher.features.storage

/** A cleanup the user can run. */
enum class CleanupAction {
    /**
     * Each plan names exactly one of these in its action field.
     */
    EMPTY_TRASH,

    CLEAR_CACHES,

    REMOVE_UNUSED,

    DELETE_UPDATE_INSTALLERS,

    PRUNE_BACKUPS,
}
