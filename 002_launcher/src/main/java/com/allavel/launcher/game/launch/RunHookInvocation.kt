package com.allavel.launcher.game.launch

import com.allavel.launcher.instances.Instance

import java.nio.file.Path

/**
 * Runs the pre-launch hook for the instance and its game directory.
 */
internal suspend fun runHookInvocation(hook: (Instance, Path) -> String?, current: Instance, gameDir: Path): String? =
    hook(current, gameDir)
