package com.allavel.launcher.core.settings

import com.allavel.launcher.core.storage.JsonFileStore
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow
import org.slf4j.LoggerFactory

/**
 * The launcher settings, kept as JSON in the given file.
 *
 * At start, new defaults are applied and the file is written back, unless it could not be read.
 */
class SettingsRepository(
    file: Path,
    readBytes: (Path) -> ByteArray = Files::readAllBytes,
) {

    private val log = LoggerFactory.getLogger(SettingsRepository::class.java)

    /**
     * New files start at the current revision, so [applyNewDefaults] leaves them unchanged.
     */
    private val store = JsonFileStore(
        file = file,
        serializer = LauncherSettings.serializer(),
        default = { LauncherSettings(defaultsRevision = DEFAULTS_REVISION) },
        readBytes = readBytes,
    )

    val state: StateFlow<LauncherSettings> = store.state

    init {
        // an unreadable file is left alone rather than overwritten with defaults.
        if (!store.loadFailedUnreadable) {
            try {
                // The revision stamp makes this a no-op after the first run, so writing back at
                // every start is harmless.
                store.update(Companion::applyNewDefaults)
                store.persist()
            } catch (e: Exception) {
                // The in-memory settings may already hold the new defaults even though the file
                // was not written.
                log.error("Could not write {} at start; continuing with the loaded settings", file, e)
            }
        }
    }

    val current: LauncherSettings
        get() = store.value

    fun update(transform: (LauncherSettings) -> LauncherSettings) {
        store.update(transform)
    }

    companion object {
        /** Revision of the shipped defaults that [applyNewDefaults] brings stored settings up to. */
        const val DEFAULTS_REVISION = 1

        /**
         * Applies every default introduced after [LauncherSettings.defaultsRevision], then stamps the
         * current revision so it can't run twice. A revision at or above this build's is left untouched.
         */
        fun applyNewDefaults(s: LauncherSettings): LauncherSettings {
            // Files from a newer build keep their higher revision instead of being stamped down.
            if (s.defaultsRevision >= DEFAULTS_REVISION) return s
            return s.copy(
                discordShowIdle = s.discordShowIdle || s.discordPresence,
                defaultsRevision = DEFAULTS_REVISION,
            )
        }
    }
}
