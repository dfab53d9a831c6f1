/*
 * Orders CurseForge files by descending id, so the highest id comes first.
 */
package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.core.curseforge.CfFile

internal val CfModpackInstallDialogFilesComparator = compareByDescending<CfFile> { it.id }
