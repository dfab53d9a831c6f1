package com.allavel.launcher.game.launch

import com.allavel.launcher.instances.Instance
import java.nio.file.Path

/** Appelle le hook avec l'instance courante et le dossier de jeu. */
internal class ResolveWithHook(
    private val hook: (Instance, Path) -> String,
    private val current: Instance,
    private val gameDir: Path,
) {
    /**
     * The hook's string is returned as-is, and any exception it throws reaches the caller.
     */
    suspend operator fun invoke(): String = hook(current, gameDir)
}
