package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.instances.InstanceManager

import java.nio.file.Path

/** Resolves an instance's game directory by name. */
internal class GameDirLookup(private val manager: InstanceManager) : (String) -> Path {
    /**
     * Function form of the manager lookup, usable wherever a (String) -> Path is expected.
     */
    override fun invoke(name: String): Path = manager.gameDir(name)
}
