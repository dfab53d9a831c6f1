package com.allavel.launcher.game.launch

import java.nio.file.Path

/** Valide le Java réglé par l'utilisateur. */
internal class ValidateJavaOverride(private val customJava: String) {
    /**
     * The raw user string is passed unchanged. LaunchService decides what counts as valid.
     */
    suspend operator fun invoke(): Path = LaunchService.validateCustomJava(customJava)
}
