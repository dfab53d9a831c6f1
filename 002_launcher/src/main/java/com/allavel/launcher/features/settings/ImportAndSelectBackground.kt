package com.allavel.launcher.features.settings

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.i18n.toUiText
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the picked image off the UI thread and selects it in the settings, then prunes
 * the other stored backgrounds. A failed copy is reported through the notifier.
 */
suspend fun importAndSelectBackground(
    source: Path,
    backgrounds: Path,
    services: AppServices,
) {
    // Only the copy runs inside runCatching. Failures in the settings update or the prune inside
    // onSuccess are not reported here.
    runCatching {
        withContext(Dispatchers.IO) { importBackground(source, backgrounds) }
    }.onSuccess { fileName ->
        services.settings.update { copy(backgroundImage = fileName) }
        // Pruning runs only after the new file is selected.
        withContext(Dispatchers.IO) {
            // Passing fileName as keep lets the image just selected survive the prune.
            pruneBackground(backgrounds = backgrounds, keep = fileName)
        }
    }.onFailure { failure ->
        services.notifier.error(failure.toUiText())
    }
}
