package com.allavel.launcher.features.modules

private suspend fun setEnabledFromCard(
    manager: ModuleManager,
    row: InstalledRow,
    enabled: Boolean,
) {
    // Forwards the card's toggle to the manager, keyed by the row id.
    manager.setEnabled(row.id, enabled)
}
