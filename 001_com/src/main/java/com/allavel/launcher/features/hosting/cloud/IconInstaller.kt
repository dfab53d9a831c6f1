package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.hosting.local.ServerIcon

import java.nio.file.Path

/** Installe le PNG choisi comme icône du serveur. */
suspend fun iconInstaller(dir: Path, picked: Path) {
    // The target directory comes first, then the chosen image file.
    ServerIcon.install(dir, picked)
}
