/*
 * Toggles a module's enabled state, passing the manager only the row's id.
 */
package com.allavel.launcher.features.modules

suspend fun setModuleEnabled(manager: ModuleManager, row: InstalledRow, enabled: Boolean) =
    manager.setEnabled(row.id, enabled)
