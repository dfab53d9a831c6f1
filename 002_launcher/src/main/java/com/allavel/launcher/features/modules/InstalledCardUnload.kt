package com.allavel.launcher.features.modules

private suspend fun unloadFromCard(
    manager: ModuleManager,
    row: InstalledRow,
) {
    // Unloads by row id only; the row's other fields are not read.
    manager.unload(row.id)
}
