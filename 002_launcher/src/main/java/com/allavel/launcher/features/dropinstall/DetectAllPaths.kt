package com.allavel.launcher.features.dropinstall

import java.nio.file.Path

/** Detect a whole group of dropped paths. */
fun detectAllPaths(paths: List<Path>): List<Detected> = DropDetector.detectAll(paths)
