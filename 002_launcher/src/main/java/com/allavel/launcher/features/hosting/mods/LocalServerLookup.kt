/*
 * Adapts the local server manager into a name-to-server function that can be passed as a lambda.
 */
package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.features.hosting.local.LocalServerManager

/** Resolves a local server by name. */
internal class LocalServerLookup(private val manager: LocalServerManager) : (String) -> LocalServer? {
    /**
     * The result is nullable, so callers must handle a name with no server.
     */
    override fun invoke(name: String) = manager.get(name)
}
