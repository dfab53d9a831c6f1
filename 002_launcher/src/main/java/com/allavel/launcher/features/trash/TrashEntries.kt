package com.allavel.launcher.features.trash

/** The trash contents, in the form the screen lists them; empty if they cannot be read. */
fun loadTrashEntries(trash: LauncherTrash): List<TrashEntry> = runCatching { trash.entries() }.getOrDefault(emptyList())
