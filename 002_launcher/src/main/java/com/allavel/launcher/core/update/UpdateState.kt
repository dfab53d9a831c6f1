package com.allavel.launcher.core.update

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.i18n.UiText
import java.nio.file.Path

/**
 * Where the update flow currently is.
 */
sealed interface UpdateState {
    /** Nothing has been asked yet. */
    data object Idle : UpdateState

    /** An update check is running. */
    data object Checking : UpdateState

    /** The update was downloaded to [file] and is ready. */
    data class Ready(
        val update: AvailableUpdate,
        val file: Path,
    ) : UpdateState

    /** The downloaded update in [file] needs a manual step from the user on [os]. */
    data class ManualStep(
        val update: AvailableUpdate,
        val file: Path,
        val os: OsFamily,
    ) : UpdateState

    /** The installed copy was replaced with the update from [file]. */
    data class Replaced(
        val update: AvailableUpdate,
        val file: Path,
    ) : UpdateState

    /** A newer version is available. */
    data class Available(val update: AvailableUpdate) : UpdateState

    /** The installed [version] is the latest one. */
    data class UpToDate(val version: String) : UpdateState

    /** No update is published for this platform yet. */
    data object NotPublished : UpdateState

    /** The check or update failed; [message] says why. */
    data class Failed(val message: UiText) : UpdateState
}
