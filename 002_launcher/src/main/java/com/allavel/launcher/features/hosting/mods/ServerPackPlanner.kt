/*
 * Turns a game directory into a server pack plan through the pack service's builder.
 */
package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.serverpacks.ServerPackPlan
import com.allavel.launcher.features.serverpacks.ServerPackService

import java.nio.file.Path

/** Plans a server pack from a game dir. */
internal class ServerPackPlanner(private val services: AppServices) {
    /**
     * ServerPackService.of runs on every call, and this class caches nothing.
     */
    suspend operator fun invoke(dir: Path): ServerPackPlan = ServerPackService.of(services).builder.plan(dir)
}
