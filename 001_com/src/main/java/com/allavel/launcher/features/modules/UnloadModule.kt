/*
 * Unloads a module, handing the manager only the row's id.
 */
package com.allavel.launcher.features.modules

suspend fun unloadModule(manager: ModuleManager, row: InstalledRow) = manager.unload(row.id)
