package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.components.Formatters

/**
 * The progress vocabulary shared by every engine.
 *
 * [fraction] is `null` in stages where the total size is not known: the UI shows an
 * indeterminate bar rather than inventing a fraction.
 */
sealed interface ModpackStage {
    /** The byte fraction, when it is knowable. */
    val fraction: Float? get() = null

    /** "Resolving". There is no byte to measure. */
    data object Resolving : ModpackStage

    /** Downloading the pack file itself. */
    data class DownloadingPack(val downloadedBytes: Long, val totalBytes: Long?) : ModpackStage {
        /**
         * Null when the total is unknown or zero, which also avoids dividing by zero. Otherwise
         * clamped to 0..1: 50 of 200 bytes gives 0.25, 300 of 200 gives 1.0.
         */
        override val fraction: Float?
            get() = totalBytes?.takeIf { it > 0L }?.let { (downloadedBytes.toFloat() / it).coerceIn(0f, 1f) }
    }

    /** Reading the pack. */
    data object Reading : ModpackStage

    /** Downloading the mod files, with the engine's own counters. */
    data class Downloading(val progress: DownloadProgress) : ModpackStage {
        /**
         * Narrowed to non-null: this stage always reports a determinate fraction from the engine's
         * counters.
         */
        override val fraction: Float get() = progress.fraction
    }

    /** Extracting files. */
    data object Extracting : ModpackStage

    /** Localized label for the stage. */
    val label: UiText
        get() = when (this) {
            // Exhaustive over the sealed interface, so a new stage fails to compile until it gets
            // a label here. Downloading appends byte counts only when totalBytes is above zero.
            Resolving -> UiText.of(ModpacksStrings.preparing)
            is DownloadingPack -> UiText.of(
                ModpacksStrings.downloadingPack,
                Formatters.bytes(downloadedBytes),
            )
            Reading -> UiText.of(ModpacksStrings.readingPack)
            is Downloading ->
                UiText.of(ModpacksStrings.downloadingFiles, progress.completedFiles, progress.totalFiles) +
                    UiText.Raw(
                        if (progress.totalBytes > 0L) {
                            " · ${Formatters.bytes(progress.downloadedBytes)} / ${Formatters.bytes(progress.totalBytes)}"
                        } else {
                            ""
                        },
                    )
            Extracting -> UiText.of(ModpacksStrings.extracting)
        }
}
