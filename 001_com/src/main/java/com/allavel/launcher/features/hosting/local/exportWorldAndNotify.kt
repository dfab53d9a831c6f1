package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Path

/**
 * Exporta el mundo a la carpeta elegida y avisa con la ruta resultante.
 */
internal suspend fun exportWorldAndNotify(
    manager: LocalServerManager,
    server: LocalServer,
    w: ServerWorld,
    dir: Path,
    context: FeatureContext,
) {
    val out = manager.exportWorld(server.id, w.folder, dir)
    // The notice shows the path exportWorld returns rather than the chosen dir, naming the actual
    // export location.
    context.services.notifier.info(UiText.of(LocalServerStrings.exported, out.toString()))
}
