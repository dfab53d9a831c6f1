package com.allavel.launcher.features.dropinstall

import java.nio.file.Path

/** Detects the content of the dropped paths. */
private fun analyzeDetected(paths: List<Path>): List<Detected> =
    DropDetector.detectAll(paths)
