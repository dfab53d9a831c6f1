package com.allavel.launcher.features.modpacks.ui

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modpacks.ModpackServices
import com.allavel.launcher.features.modpacks.mrpack.ExportCandidate
import com.allavel.launcher.instances.Instance

/** Enumerates what a pack would contain. */
internal suspend fun loadExportCandidates(
    modpacks: ModpackServices,
    services: AppServices,
    instance: Instance,
): List<ExportCandidate> =
    modpacks.exporter.candidates(services.instances.gameDir(instance.id))
