package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.core.platform.FilePickers

import java.nio.file.Path

/** Native file picker for "Add files…", limited to the file types a drop can install. */
private suspend fun pickAddFiles(chooseTitle: String): List<Path> =
    FilePickers.openFiles(chooseTitle, setOf("jar", "zip", "mrpack", "enzpack"))
