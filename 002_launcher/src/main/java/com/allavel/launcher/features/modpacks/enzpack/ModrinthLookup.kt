package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.features.modpacks.mrpack.RemoteFile

/**
 * Files with identical content share a SHA-1, so each hash is sent once.
 */
internal suspend fun EnzpackExporter.lookupModrinth(
    referable: List<ExportLocal>,
): Map<String, RemoteFile> = modrinth.lookup(referable.map { it.sha1 }.distinct())
