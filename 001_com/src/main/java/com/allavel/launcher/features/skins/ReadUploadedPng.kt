package com.allavel.launcher.features.skins

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

/**
 * Ignores the scope; any failure from readSkinFile reaches the caller.
 */
private class ReadUploadedPng(
    private val path: Path,
) : suspend (CoroutineScope) -> ValidSkinPng {
    override suspend fun invoke(scope: CoroutineScope): ValidSkinPng =
        SkinsService.readSkinFile(path)
}
