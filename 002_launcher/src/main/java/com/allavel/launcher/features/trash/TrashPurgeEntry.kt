package com.allavel.launcher.features.trash

/** Deletes one entry from the trash for good. */
suspend fun purgeTrashEntry(trash: LauncherTrash, entry: TrashEntry) {
    // Nothing here catches a failure, so it reaches the caller.
    trash.purge(entry)
}
