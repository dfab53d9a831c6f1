package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.serverpacks.ServerPackPlan
import com.allavel.launcher.features.serverpacks.ServerPackService

import java.nio.file.Path

/** Plans a server pack for [dir] with the server-pack builder's default options. */
private suspend fun serverModsCompanionOf(services: AppServices, dir: Path): ServerPackPlan =
    ServerPackService.of(services).builder.plan(dir)
