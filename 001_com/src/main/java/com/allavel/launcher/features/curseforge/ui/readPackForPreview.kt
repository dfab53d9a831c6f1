/*
 * Reads a pack file for preview by passing the path to CfPackFormat.read and returning its
 * ValidatedCfPack result.
 */
package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.features.curseforge.pack.CfPackFormat
import com.allavel.launcher.features.curseforge.pack.ValidatedCfPack

import java.nio.file.Path

internal fun readPackForPreview(path: Path): ValidatedCfPack = CfPackFormat.read(path)
