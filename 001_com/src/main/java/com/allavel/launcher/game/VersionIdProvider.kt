package com.allavel.launcher.game

import java.nio.file.Path

private class VersionIdProvider(
    private val vanillaJava: Path,
) {
    /**
     * Returns the path given at construction and does no other work.
     */
    suspend operator fun invoke(): Path = vanillaJava
}
