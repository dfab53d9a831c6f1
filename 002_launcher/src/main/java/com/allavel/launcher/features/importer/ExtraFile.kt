package com.allavel.launcher.features.importer

import java.nio.file.Path

/**
 * One extra file: its [source] on disk and its relative [target] path.
 */
data class ExtraFile(val source: Path, val target: String)
