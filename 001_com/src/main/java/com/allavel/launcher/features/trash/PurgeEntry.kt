/*
 * Purges one trash entry; unlike loadEntries, exceptions from the trash are not caught here.
 */
package com.allavel.launcher.features.trash

suspend fun purgeEntry(
    trash: LauncherTrash,
    entry: TrashEntry,
) {
    trash.purge(entry)
}
