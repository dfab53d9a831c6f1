package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.features.hosting.local.LocalServerManager

import java.nio.file.Path

/** Resolves a server's folder path by name. */
internal class LocalServerDirLookup(private val manager: LocalServerManager) : (String) -> Path {
    /**
     * Function form of the manager lookup, usable wherever a (String) -> Path is expected.
     */
    override fun invoke(name: String): Path = manager.serverDir(name)
}
