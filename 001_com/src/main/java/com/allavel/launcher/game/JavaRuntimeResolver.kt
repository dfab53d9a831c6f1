package com.allavel.launcher.game

import com.allavel.launcher.game.model.VersionJson
import java.nio.file.Path

private class JavaRuntimeResolver(
    private val javaOverride: Path?,
    private val installer: GameInstaller,
    private val vanilla: VersionJson,
    private val onProgress: (InstallProgress) -> Unit,
) {
    /**
     * An override is returned as is and skips the runtime download. Otherwise download progress is
     * reported under the JAVA stage.
     */
    suspend fun resolve(): Path =
        javaOverride
            ?: installer.javaRuntimes.ensureRuntime(vanilla.javaVersion) { dl ->
                onProgress(InstallProgress(InstallStage.JAVA, dl.fraction, dl))
            }
}
