package com.allavel.launcher.game.launch

import java.nio.file.Path

/**
 * Validates the custom Java path from the override.
 */
internal suspend fun validateJavaOverride(javaPath: String): Path = LaunchService.validateCustomJava(javaPath)
