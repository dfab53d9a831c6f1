package com.allavel.launcher.game.launch

import com.allavel.launcher.game.PreparedGame

import java.nio.file.Path

/**
 * Prepares the native jars of the game in [nativesDir].
 */
internal suspend fun prepareNatives(prepared: PreparedGame, nativesDir: Path): Boolean =
    NativesFolder.prepare(prepared.nativeJars, nativesDir)
