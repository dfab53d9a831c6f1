package com.allavel.launcher.features.settings

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports [file] into [backgrounds] on IO and makes it the active background,
 * then prunes the other imported backgrounds on IO, sparing the new one.
 * A failed import is reported through the notifier.
 */
internal suspend fun importBackground(
    file: Path,
    backgrounds: Path?,
    services: AppServices,
) {
    runCatching {
        // A null backgrounds throws inside runCatching, so it reaches the notifier rather than the
        // caller.
        withContext(Dispatchers.IO) { importBackgroundFile(file, backgrounds!!) }
    }.onSuccess { name ->
        services.settings.update { it.copy(backgroundImage = name) }
        // Runs after the setting names the new file. onSuccess is outside runCatching, so a prune
        // failure propagates to the caller.
        withContext(Dispatchers.IO) { pruneNamedBackgrounds(backgrounds!!, name) }
    }.onFailure { services.notifier.error(it.toUiText()) }
}
