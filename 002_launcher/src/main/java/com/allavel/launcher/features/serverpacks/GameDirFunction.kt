package com.allavel.launcher.features.serverpacks

import com.allavel.launcher.instances.InstanceManager
import java.nio.file.Path

/** Resolves an instance's game directory, as a function. */
internal fun GameDirFunction(instances: InstanceManager): (String) -> Path =
    instances::gameDir
