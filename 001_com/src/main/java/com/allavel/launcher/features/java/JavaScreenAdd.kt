package com.allavel.launcher.features.java

import com.allavel.launcher.game.java.JavaDetails

/** Registers a custom Java installation at [path] with the manager. */
internal suspend fun addJavaFromPath(manager: JavaManager, path: String): JavaDetails =
    manager.addCustom(path)
