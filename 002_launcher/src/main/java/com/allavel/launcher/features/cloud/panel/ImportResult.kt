/*
 * Outcome of an import: an optional world name and backup, and whether a restart is required.
 */
package com.allavel.launcher.features.cloud.panel

data class ImportResult(val worldName: String?, val backup: String?, val restartRequired: Boolean)
