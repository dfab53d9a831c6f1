package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.core.curseforge.CfFile

/** Fichiers triés par id décroissant. */
internal val CfInstallDialogFilesComparator = compareByDescending<CfFile> { it.id }
