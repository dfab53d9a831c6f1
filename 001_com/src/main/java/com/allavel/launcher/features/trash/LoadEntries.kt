/*
 * Reads the trash entries, returning an empty list instead when reading throws.
 */
package com.allavel.launcher.features.trash

fun loadEntries(trash: LauncherTrash): List<TrashEntry> =
    runCatching { trash.entries() }.getOrDefault(emptyList())
