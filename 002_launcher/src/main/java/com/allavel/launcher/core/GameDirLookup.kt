package com.allavel.launcher.core

import com.allavel.launcher.instances.InstanceManager
import java.nio.file.Path

/**
 * Resolves an instance id to its game directory. Holds no reference to the live
 * AppServices graph.
 */
@Suppress("FunctionName")
internal fun GameDirLookup(receiver: InstanceManager): (String) -> Path = receiver::gameDir
