package com.allavel.launcher.features.modpacks.install

import java.nio.file.Path

/** Un format d'archive de modpack. */
interface ModpackFormat {
    /** Lit l'archive et en établit le plan, en signalant chaque étape via [onStage]. */
    suspend fun plan(
        archive: Path,
        onStage: (ModpackStage) -> Unit,
    ): ModpackPlan
}
